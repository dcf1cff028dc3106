package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.data.CheckpointDao
import com.velsavan.popscoreup.data.ScoreStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncEngine(
    private val client: EAmuseClient,
    private val scoreStore: ScoreStore,
    private val checkpointDao: CheckpointDao,
    private val jacketCache: JacketCache,
    private val catalogStore: CatalogStore,
    private val detailRetryStore: DetailRetryStore,
    private val deepSyncStore: DeepSyncStore
) {
    companion object {
        const val CHECKPOINT_ID = "main_sync"
        const val MIN_ACCEPTABLE_SONGS = 400
        const val FAN_OUT_WIDTH = 4
        const val FAN_OUT_WINDOW = 8

        // Upper bounds on the paged loops.
        const val MAX_MUSIC_LIST_PAGES = 120
        const val MAX_SCORE_PAGES = 81
    }

    /**
     * Null means no sync mode is active; cancel() resets it to null.
     */
    private var activeSyncMode: SyncMode? = null

    /**
     * Progress starts at IDLE, the same state cancel() restores, so a fresh engine and a cancelled
     * one look alike to observers.
     */
    private val _progress = MutableStateFlow(SyncProgress(SyncPhase.IDLE))
    /**
     * Observers get a read-only view; only this class can write progress.
     */
    val progress: StateFlow<SyncProgress> = _progress.asStateFlow()

    suspend fun isLoggedIn(): Boolean = client.isLoggedIn()

    /** Descarta o modo ativo e volta o progresso para IDLE. */
    fun cancel() {
        activeSyncMode = null
        // StateFlow skips the emission if an equal value is already held.
        _progress.value = SyncProgress(SyncPhase.IDLE)
    }

}
