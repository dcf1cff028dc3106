package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.Song

/**
 * Returns this song with every per-chart detail stat (clear, play, full combo, perfect, judgement
 * counts and option settings for all five charts) taken from old, while all other fields, such as
 * levels, scores and ranks, keep this song's values. A new stat field added to Song is dropped
 * unless it is also listed here.
 */
fun Song.withDetailStatsFrom(old: Song): Song = copy(
    bigClearCount = old.bigClearCount,
    lightClearCount = old.lightClearCount,
    normalClearCount = old.normalClearCount,
    hyperClearCount = old.hyperClearCount,
    exClearCount = old.exClearCount,
    bigPlayCount = old.bigPlayCount,
    lightPlayCount = old.lightPlayCount,
    normalPlayCount = old.normalPlayCount,
    hyperPlayCount = old.hyperPlayCount,
    exPlayCount = old.exPlayCount,
    bigFullComboCount = old.bigFullComboCount,
    lightFullComboCount = old.lightFullComboCount,
    normalFullComboCount = old.normalFullComboCount,
    hyperFullComboCount = old.hyperFullComboCount,
    exFullComboCount = old.exFullComboCount,
    bigPerfectCount = old.bigPerfectCount,
    lightPerfectCount = old.lightPerfectCount,
    normalPerfectCount = old.normalPerfectCount,
    hyperPerfectCount = old.hyperPerfectCount,
    exPerfectCount = old.exPerfectCount,
    bigHighlightCount = old.bigHighlightCount,
    lightHighlightCount = old.lightHighlightCount,
    normalHighlightCount = old.normalHighlightCount,
    hyperHighlightCount = old.hyperHighlightCount,
    exHighlightCount = old.exHighlightCount,
    bigCoolCount = old.bigCoolCount,
    lightCoolCount = old.lightCoolCount,
    normalCoolCount = old.normalCoolCount,
    hyperCoolCount = old.hyperCoolCount,
    exCoolCount = old.exCoolCount,
    bigGreatCount = old.bigGreatCount,
    lightGreatCount = old.lightGreatCount,
    normalGreatCount = old.normalGreatCount,
    hyperGreatCount = old.hyperGreatCount,
    exGreatCount = old.exGreatCount,
    bigGoodCount = old.bigGoodCount,
    lightGoodCount = old.lightGoodCount,
    normalGoodCount = old.normalGoodCount,
    hyperGoodCount = old.hyperGoodCount,
    exGoodCount = old.exGoodCount,
    bigBadCount = old.bigBadCount,
    lightBadCount = old.lightBadCount,
    normalBadCount = old.normalBadCount,
    hyperBadCount = old.hyperBadCount,
    exBadCount = old.exBadCount,
    bigOptionSettings = old.bigOptionSettings,
    lightOptionSettings = old.lightOptionSettings,
    normalOptionSettings = old.normalOptionSettings,
    hyperOptionSettings = old.hyperOptionSettings,
    exOptionSettings = old.exOptionSettings,
)
