package com.velsavan.popscoreup.engine

/**
 * Sort score page results by page order (not by completion order of parallel fetch).
 */
internal fun List<SyncEngine.ScorePageResult>.sortByPage(): List<SyncEngine.ScorePageResult> =
    sortedBy { it.page }
