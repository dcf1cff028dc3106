package com.velsavan.popscoreup.ui

import androidx.compose.ui.unit.dp

/** Shared spacing and corner sizes for the screens. */
object Dimens {
    /**
     * All values are in dp, so they scale with screen density.
     */
    val spacingSmall = 4.dp
    val spacingMedium = 8.dp
    val spacingLarge = 16.dp
    val spacingXLarge = 24.dp

    val cornerRadiusSmall = 4.dp
    val cornerRadiusMedium = 8.dp
    val cornerRadiusLarge = 16.dp
}
