package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ProfileModePlays
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.model.Song

/**
 * Chooses the cheapest [SyncMode] that is still correct, from the fresh playdata profile and the
 * snapshot the phone already holds locally. Pure and synchronous.
 */
object SyncModePlanner {
    /**
     * Total-play deltas larger than this run the full snapshot instead of the targeted quick sync.
     */
    const val DEFAULT_MAX_PLAY_DELTA = 5

    fun plan(
        fresh: PlaydataProfile,
        stored: ScoresSnapshot?,
        maxPlayDelta: Int = DEFAULT_MAX_PLAY_DELTA,
    ): SyncPlan {
        val storedProfile = stored?.profile
        // Without stored songs or a stored profile there is nothing to diff against, so the
        // deepest tier runs.
        if (stored == null || stored.songs.isEmpty() || storedProfile == null) {
            return SyncPlan(SyncMode.DEEP)
        }
        // A missing play total on either side cannot be compared, so the full snapshot is used
        // instead.
        val freshPlays = totalPlays(fresh.profile.modePlays) ?: return SyncPlan(SyncMode.FULL)
        val storedPlays = totalPlays(storedProfile.profile.modePlays) ?: return SyncPlan(SyncMode.FULL)
        val delta = freshPlays - storedPlays

        // A decrease or a jump beyond maxPlayDelta falls back to the full snapshot.
        if (delta !in 0..maxPlayDelta) return SyncPlan(SyncMode.FULL)
        // Unchanged plays alone is not enough; a different last-played time still needs a check of
        // the recent entries.
        if (delta == 0 && fresh.profile.lastPlayedAt == storedProfile.profile.lastPlayedAt) {
            return SyncPlan(SyncMode.NOOP)
        }

        // An entry the store does not know forces the full snapshot; otherwise only the
        // differing entries are re-fetched.
        val index = stored.songs.associateBy { SnapshotDiff.canonicalKey(it.detailUrl) }
        val targets = mutableListOf<ProfileChartEntry>()
        for (entry in fresh.recentCharts) {
            val known = index[SnapshotDiff.canonicalKey(entry.detailUrl)]
            if (known == null) {
                return SyncPlan(SyncMode.FULL)
            }
            // Example: with delta 3 and two of the recent entries differing, QUICK refetches just
            // those two.
            if (QuickSyncEngine.entryDiffers(entry, known)) targets += entry
        }

        // No differing entries: nothing to fetch.
        if (targets.isEmpty()) return SyncPlan(SyncMode.NOOP)
        return SyncPlan(SyncMode.QUICK, targets)
    }

    /**
     * Returns null when the profile or every mode count is absent; absent counts otherwise count
     * as zero, so normal 4 and time10 2 with the rest null gives 6.
     */
    fun totalPlays(plays: ProfileModePlays?): Int? {
        plays ?: return null
        val counts = listOf(plays.normal, plays.extra, plays.time10, plays.time16)
        if (counts.all { it == null }) return null
        return counts.filterNotNull().sum()
    }
}
