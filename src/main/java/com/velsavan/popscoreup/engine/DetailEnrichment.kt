/*
 * Holds one difficulty's parsed judgement and play counts plus option lines; a null count means a
 * missing or non-numeric cell.
 */
package com.velsavan.popscoreup.engine

data class DetailEnrichment(
    val difficulty: String,
    val coolCount: Int?,
    val greatCount: Int?,
    val goodCount: Int?,
    val badCount: Int?,
    val highlightCount: Int?,
    val playCount: Int?,
    val clearCount: Int?,
    val fullComboCount: Int?,
    val perfectCount: Int?,
    val optionSettings: List<String>?,
)
