/*
 * Holds the app's colours and its theme composable: fixed tints for the four difficulties and the
 * class number, plus light and dark Material 3 schemes that set only the primary and secondary
 * roles and leave the rest at library defaults. PopScoreUpTheme picks a scheme from the system
 * dark setting unless the caller passes darkTheme.
 */
package com.velsavan.popscoreup.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Difficulty tints for chart pills and labels.
val colorLight = Color(0xFF43A047)
val colorNormal = Color(0xFF1E88E5)
val colorHyper = Color(0xFFFB8C00)
val colorEX = Color(0xFFE53935)

// Accent for the projected pop'n class number.
val colorPopnPurple = Color(0xFF8E24AA)

/**
 * Only the primary and secondary families are set. Roles such as background, surface and error
 * keep lightColorScheme's defaults, and the same applies to the dark scheme below.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF6750A4),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEADDFF),
    onPrimaryContainer = Color(0xFF21005D),
    secondary = Color(0xFF625B71),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8DEF8),
    onSecondaryContainer = Color(0xFF1D192B),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFD0BCFF),
    onPrimary = Color(0xFF381E72),
    primaryContainer = Color(0xFF4F378B),
    onPrimaryContainer = Color(0xFFEADDFF),
    secondary = Color(0xFFCCC2DC),
    onSecondary = Color(0xFF332D41),
    secondaryContainer = Color(0xFF4A4458),
    onSecondaryContainer = Color(0xFFE8DEF8),
)

/**
 * No dynamic colour is used, so the palette is the same on every device.
 */
@Composable
fun PopScoreUpTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The tints above are plain values outside the scheme, so switching between dark and light
    // does not change them.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
