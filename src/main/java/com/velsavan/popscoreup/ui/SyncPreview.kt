package com.velsavan.popscoreup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.velsavan.popscoreup.ui.theme.PopScoreUpTheme

@Preview(showBackground = true)
@Composable
fun SyncPreview() {
    // Null repository and prefs let the preview render without app storage.
    PopScoreUpTheme { App(AppViewModel(), repository = null, prefs = null) }
}
