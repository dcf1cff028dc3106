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
