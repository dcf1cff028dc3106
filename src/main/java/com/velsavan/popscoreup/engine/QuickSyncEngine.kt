package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.DetailPageStats
import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.model.Song
import java.time.Instant

/**
 * The quick-sync path: rebuild a snapshot from the profile scrape plus the
 * detail pages that were fetched for changed charts.
 *
 * The songs it produces are whole [Song] records patched from the profile,
 * never skeletons, so every field not carried by the profile survives
 * untouched (see [patchFrom]).
 */
object QuickSyncEngine {
    /**
     * Whether [entry] carries any score, medal, or rank that [song] (the
     * stored record of the same chart) does not. A null value in [entry]
     * never counts as a difference.
     */
    fun entryDiffers(entry: ProfileChartEntry, song: Song): Boolean =
        ChartDifficulty.entries.any { difficulty ->
            val profileScore = entry.score(difficulty)
            // A stored null against a reported score counts as a difference, but a reported null
            // never does.
            if (profileScore != null && profileScore != song.score(difficulty)) return@any true
            val profileMedal = entry.medal(difficulty)
            if (profileMedal != null && profileMedal != song.medal(difficulty)) return@any true
            val profileRank = entry.rank(difficulty)
            // The per-tier checks short-circuit, so the first differing tier ends the scan across
            // all difficulties.
            profileRank != null && profileRank != song.rank(difficulty)
        }

    /**
     * A snapshot made of the stored songs with only the profile and the
     * update time replaced, no chart fetched.
     */
    fun profileOnlySnapshot(
        stored: ScoresSnapshot,
        freshProfile: PlaydataProfile,
        now: Instant = Instant.now(),
    ): ScoresSnapshot = stored.copy(scrapedAt = now.toString(), profile = freshProfile)

    /**
     * Glue the profile scrape, the fetched detail pages, and the stored songs
     * into a full snapshot.
     *
     * @param changedEntries the chart entries to patch onto the stored songs,
     *   matched by [SnapshotDiff.canonicalKey] of the detail URL
     * @param detailStats parsed stats from the pages actually fetched,
     *   keyed by [SnapshotDiff.canonicalKey]; songs absent here keep their
     *   stored detail stats
     */
    fun glue(
        stored: ScoresSnapshot,
        freshProfile: PlaydataProfile,
        changedEntries: List<ProfileChartEntry>,
        detailStats: Map<String, DetailPageStats>,
        now: Instant = Instant.now(),
    ): ScoresSnapshot {
        // If two changed entries share a canonical key, the later one in the list wins.
        val entriesByKey = changedEntries.associateBy { SnapshotDiff.canonicalKey(it.detailUrl) }
        // This counts every stored song matched by an entry, whether or not detail stats were
        // fetched for it.
        var enriched = 0
        // This keeps the stored song order and count; entries with no stored song are dropped.
        val songs = stored.songs.map { song ->
            val entry = entriesByKey[SnapshotDiff.canonicalKey(song.detailUrl)]
                ?: return@map song
            enriched++
            var merged = song.patchFrom(entry)
            // The song's own URL is re-keyed the same way as the entries, so stats line up with
            // the matched entry.
            detailStats[SnapshotDiff.canonicalKey(song.detailUrl)]?.let { stats ->
                // `withDetailStats` (not `patchFrom`, which only moves the
                // score/medal/rank head) copies options and play metrics.
                merged = merged.withDetailStats(stats) ?: merged
            }
            merged
        }
        // detailPagesEnriched is cumulative: a stored null counts as 0, so 5 stored plus 3 matched
        // gives 8.
        return stored.copy(
            scrapedAt = now.toString(),
            profile = freshProfile,
            songs = songs,
            detailPagesEnriched = (stored.detailPagesEnriched ?: 0) + enriched,
        )
    }
}

/** The profile scrape's score for [difficulty]; null when that tier is unplayed. */
fun ProfileChartEntry.score(difficulty: ChartDifficulty): Int? = when (difficulty) {
    // This when is exhaustive over the enum, so adding a difficulty fails to compile until each
    // accessor maps it. entryDiffers walks ChartDifficulty.entries, so every tier must be mapped
    // here or a change on it goes unseen.
    ChartDifficulty.BIG -> big
    ChartDifficulty.LIGHT -> light
    ChartDifficulty.NORMAL -> normal
    ChartDifficulty.HYPER -> hyper
    ChartDifficulty.EX -> ex
}

/** The profile scrape's medal name for [difficulty]; null when that tier is unplayed. */
fun ProfileChartEntry.medal(difficulty: ChartDifficulty): String? = when (difficulty) {
    // Medals are compared as plain strings, so any change in spelling or case between scrape and
    // store counts as a change in entryDiffers.
    ChartDifficulty.BIG -> bigMedal
    ChartDifficulty.LIGHT -> lightMedal
    ChartDifficulty.NORMAL -> normalMedal
    ChartDifficulty.HYPER -> hyperMedal
    ChartDifficulty.EX -> exMedal
}

/** The profile scrape's rank letter for [difficulty]; null when that tier is unplayed. */
fun ProfileChartEntry.rank(difficulty: ChartDifficulty): String? = when (difficulty) {
    // Ranks follow the same null rule as scores and medals. A null here keeps the stored rank in
    // patchFrom and is never treated as a difference.
    ChartDifficulty.BIG -> bigRank
    ChartDifficulty.LIGHT -> lightRank
    ChartDifficulty.NORMAL -> normalRank
    ChartDifficulty.HYPER -> hyperRank
    ChartDifficulty.EX -> exRank
}

/**
 * Overlay [entry]'s head per-difficulty stats onto this whole song record:
 * score, medal, and rank are replaced only where the profile reported a value
 * for that tier (`null` means unplayed -- keep the stored value), every other
 * field stays exactly as stored.
 */
internal fun Song.patchFrom(entry: ProfileChartEntry) = copy(
    big = entry.big ?: big,
    light = entry.light ?: light,
    normal = entry.normal ?: normal,
    hyper = entry.hyper ?: hyper,
    ex = entry.ex ?: ex,
    bigMedal = entry.bigMedal ?: bigMedal,
    lightMedal = entry.lightMedal ?: lightMedal,
    normalMedal = entry.normalMedal ?: normalMedal,
    hyperMedal = entry.hyperMedal ?: hyperMedal,
    exMedal = entry.exMedal ?: exMedal,
    bigRank = entry.bigRank ?: bigRank,
    lightRank = entry.lightRank ?: lightRank,
    normalRank = entry.normalRank ?: normalRank,
    hyperRank = entry.hyperRank ?: hyperRank,
    exRank = entry.exRank ?: exRank,
)

/**
 * Overlay this chart's parsed detail-page [stats] onto the record: play/clear
 * counts, judge counts, and option labels for every difficulty are replaced
 * by the parsed values, while scores, medals, and ranks stay untouched.
 */
fun Song.withDetailStats(stats: DetailPageStats) = copy(
    bigClearCount = stats.big.clearCount, lightClearCount = stats.light.clearCount,
    normalClearCount = stats.normal.clearCount, hyperClearCount = stats.hyper.clearCount,
    exClearCount = stats.ex.clearCount,
    bigPlayCount = stats.big.playCount, lightPlayCount = stats.light.playCount,
    normalPlayCount = stats.normal.playCount, hyperPlayCount = stats.hyper.playCount,
    exPlayCount = stats.ex.playCount,
    bigFullComboCount = stats.big.fullComboCount, lightFullComboCount = stats.light.fullComboCount,
    normalFullComboCount = stats.normal.fullComboCount, hyperFullComboCount = stats.hyper.fullComboCount,
    exFullComboCount = stats.ex.fullComboCount,
    bigPerfectCount = stats.big.perfectCount, lightPerfectCount = stats.light.perfectCount,
    normalPerfectCount = stats.normal.perfectCount, hyperPerfectCount = stats.hyper.perfectCount,
    exPerfectCount = stats.ex.perfectCount,
    bigHighlightCount = stats.big.highlightCount, lightHighlightCount = stats.light.highlightCount,
    normalHighlightCount = stats.normal.highlightCount, hyperHighlightCount = stats.hyper.highlightCount,
    exHighlightCount = stats.ex.highlightCount,
    bigCoolCount = stats.big.coolCount, lightCoolCount = stats.light.coolCount,
    normalCoolCount = stats.normal.coolCount, hyperCoolCount = stats.hyper.coolCount,
    exCoolCount = stats.ex.coolCount,
    bigGreatCount = stats.big.greatCount, lightGreatCount = stats.light.greatCount,
    normalGreatCount = stats.normal.greatCount, hyperGreatCount = stats.hyper.greatCount,
    exGreatCount = stats.ex.greatCount,
    bigGoodCount = stats.big.goodCount, lightGoodCount = stats.light.goodCount,
    normalGoodCount = stats.normal.goodCount, hyperGoodCount = stats.hyper.goodCount,
    exGoodCount = stats.ex.goodCount,
    bigBadCount = stats.big.badCount, lightBadCount = stats.light.badCount,
    normalBadCount = stats.normal.badCount, hyperBadCount = stats.hyper.badCount,
    exBadCount = stats.ex.badCount,
    bigOptionSettings = stats.big.optionSettings,
    lightOptionSettings = stats.light.optionSettings,
    normalOptionSettings = stats.normal.optionSettings,
    hyperOptionSettings = stats.hyper.optionSettings,
    exOptionSettings = stats.ex.optionSettings,
)
