/*
 * Preview that shows an empty full-size box inside the app theme.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velsavan.popscoreup.ui.theme.PopScoreUpTheme

@Preview(showBackground = true)
@Composable
fun SettingsPreview() {
    // The theme wrapper gives anything placed inside the box the app's colours and typography.
    PopScoreUpTheme {
        // padding(0.dp) adds no space.
        Box(
            Modifier
                .fillMaxSize()
                .padding(0.dp),
        )
    }
}
