/*
 * Keeps the home-screen widget's stored data in step with syncs. attach registers a listener on
 * the score store, so write reduces each saved snapshot to dashboard counts and profile fields,
 * and then all LibraryStatsWidget instances redraw. writeSyncProgress only patches the sync status
 * of whatever snapshot is already stored.
 */
package com.velsavan.popscoreup.engine

import android.content.Context
import androidx.glance.appwidget.updateAll
import com.velsavan.popscoreup.data.ScoreStore
import com.velsavan.popscoreup.data.WidgetLibrarySnapshot
import com.velsavan.popscoreup.data.WidgetSnapshotStore
import com.velsavan.popscoreup.model.DashboardStats
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.widget.LibraryStatsWidget
import kotlinx.coroutines.flow.first

object WidgetSnapshotWriter {
    /**
     * Hands each snapshot that [scoreStore] saves to [write], then redraws the widget.
     */
    suspend fun attach(context: Context, scoreStore: ScoreStore, jacketCache: JacketCache) {
        val store = WidgetSnapshotStore(context)
        scoreStore.setOnSnapshotSavedListener { snapshot ->
            write(snapshot, store, jacketCache)
            LibraryStatsWidget().updateAll(context)
        }
    }

    /**
     * Write a complete library snapshot to the widget data store.
     */
    suspend fun write(
        snapshot: ScoresSnapshot,
        store: WidgetSnapshotStore,
        jacketCache: JacketCache
    ) {
        val stats = DashboardStats.compute(snapshot.songs)
        val profile = snapshot.profile
        val characterUrl = profile?.profile?.characterImageUrl
        // A null character URL skips the download and leaves characterImagePath null.
        val cachedCharacterUrl = characterUrl?.let { jacketCache.getOrDownload(it) }

        // A full write always clears the sync status; later progress items set it again through
        // writeSyncProgress.
        val widgetSnapshot = WidgetLibrarySnapshot(
            scrapedAt = snapshot.scrapedAt,
            playerName = profile?.profile?.playerName,
            characterName = profile?.profile?.characterName,
            popnClassValue = profile?.profile?.popnClassValue,
            characterImagePath = cachedCharacterUrl,
            playedSongs = stats.playedSongs,
            clearedCharts = stats.clearedCharts,
            failedCharts = stats.failedCharts,
            totalSongs = stats.totalSongs,
            isSyncInProgress = false,
            syncPhase = null
        )
        store.saveSnapshot(widgetSnapshot)
    }

    /**
     * Update the widget's sync status during a sync operation.
     */
    suspend fun writeSyncProgress(
        progress: SyncProgress,
        store: WidgetSnapshotStore
    ) {
        // Read existing snapshot, update just the sync fields
        val existing = store.snapshot.first() ?: return
        // Because of the early return above, no progress is shown before a first full snapshot
        // exists. COMPLETED, FAILED and IDLE count as not syncing. The label is page-based when
        // maxPages is positive, so currentPage 3 with maxPages 10 gives "3/10"; otherwise it is
        // the phase name, such as "PREFLIGHT".
        val updated = existing.copy(
            isSyncInProgress = progress.phase !in setOf(SyncPhase.COMPLETED, SyncPhase.FAILED, SyncPhase.IDLE),
            syncPhase = if (progress.maxPages > 0)
                "${progress.currentPage}/${progress.maxPages}" else progress.phase.name
        )
        store.saveSnapshot(updated)
    }
}
