/*
 * Holds the app's screen state and routes user actions to score storage, settings and the sync
 * engine. A loaded scores snapshot feeds two derived flows: the filtered, sorted song list and the
 * dashboard stats, both of which recompute whenever the snapshot or a filter, sort or search input
 * changes. A sync is started as a coroutine that follows the engine's progress flow, updates the
 * login flag from each step, and reloads the snapshot and checkpoint flag once a sync completes.
 * Settings are read from the store as flows and written back through fire-and-forget coroutines.
 */
package com.velsavan.popscoreup.ui

import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velsavan.popscoreup.data.CheckpointDao
import com.velsavan.popscoreup.data.ScoreStore
import com.velsavan.popscoreup.data.SettingsStore
import com.velsavan.popscoreup.engine.SongFiltering
import com.velsavan.popscoreup.engine.SyncEngine
import com.velsavan.popscoreup.engine.SyncFailureKind
import com.velsavan.popscoreup.engine.SyncHost
import com.velsavan.popscoreup.engine.SyncPhase
import com.velsavan.popscoreup.engine.SyncProgress
import com.velsavan.popscoreup.model.DashboardStats
import com.velsavan.popscoreup.model.FilterState
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.model.SortKey

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Central ViewModel for the app — manages all state and coordinates
 * between the UI, ScoreStore, and SyncEngine.
 */
class AppViewModel(
    private val scoreStore: ScoreStore,
    private val syncEngine: SyncEngine,
    private val syncHost: SyncHost,
    private val checkpointDao: CheckpointDao,
    private val settingsStore: SettingsStore,
) : ViewModel() {

    companion object {
        private const val TAG = "AppViewModel"
    }

    // ── Scores state ──

    private val _snapshot = MutableStateFlow<ScoresSnapshot?>(null)
    /**
     * Null until the first load succeeds; a failed reload leaves the previous value in place, so
     * screens should read snapshotLoadState rather than null to tell loading from failure.
     */
    val snapshot: StateFlow<ScoresSnapshot?> = _snapshot.asStateFlow()

    /**
     * Starts as Loading because init begins a load at once.
     */
    private val _snapshotLoadState = MutableStateFlow<SnapshotLoadState>(SnapshotLoadState.Loading)
    val snapshotLoadState: StateFlow<SnapshotLoadState> = _snapshotLoadState.asStateFlow()

    // ── Sync state ──

    val syncProgress: StateFlow<SyncProgress> = syncEngine.progress

    // ── UI state ──

    private val _filterState = MutableStateFlow(FilterState())
    val filterState: StateFlow<FilterState> = _filterState.asStateFlow()

    private val _sortKey = MutableStateFlow(SortKey.TITLE)
    val sortKey: StateFlow<SortKey> = _sortKey.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Refreshed at startup, after each completed sync and on every activity resume.
     */
    private val _hasCheckpoint = MutableStateFlow(false)
    val hasCheckpoint: StateFlow<Boolean> = _hasCheckpoint.asStateFlow()

    /**
     * Holds the most recent sync coroutine so cancelSync can stop it; each startSync call replaces
     * it, even when that call then bails out.
     */
    private var syncJob: Job? = null
    /**
     * Set from the engine on resume and from sync progress; an authentication failure clears it.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun clearError() { _errorMessage.value = null }

    /** Daily Sync toggle */
    val dailySyncEnabled: StateFlow<Boolean> = settingsStore.dailySyncEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** Auto-resume toggle */
    val autoResumeOnOpen: StateFlow<Boolean> = settingsStore.autoResumeOnOpen
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /** Dashboard grid layout preference; unknown stored names fall back to DUAL */
    val dashboardGridLayout: StateFlow<DashboardGridLayout> = settingsStore.dashboardGridLayout
        .map { runCatching { DashboardGridLayout.valueOf(it) }.getOrDefault(DashboardGridLayout.DUAL) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardGridLayout.DUAL)

    /** Dashboard card density preference; unknown stored names fall back to REGULAR */
    val dashboardCardDensity: StateFlow<DashboardCardDensity> = settingsStore.dashboardCardDensity
        .map { runCatching { DashboardCardDensity.valueOf(it) }.getOrDefault(DashboardCardDensity.REGULAR) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardCardDensity.REGULAR)

    // ── Derived / filtered data ──

    val filteredSongs: StateFlow<List<Song>> = combine(
        snapshot, filterState, sortKey, searchQuery
    ) { snap, filter, sort, search ->
        val songs = snap?.songs ?: emptyList()
        // Runs once per change to any of the four inputs; with no snapshot yet, it filters an
        // empty list.
        SongFiltering.filterAndSort(songs, search, filter, sort)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The second flow never emits again, so stats are recomputed only when the snapshot changes.
     */
    val stats: StateFlow<DashboardStats> = snapshot.combine(
        MutableStateFlow(Unit)
    ) { snap, _ ->
        val songs = snap?.songs ?: emptyList()
        DashboardStats.compute(songs)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardStats())

    // ── Init ──

    init {
        refreshSnapshot()
        checkCheckpoint()
    }

    // ── Actions ──

    private fun checkCheckpoint() {
        viewModelScope.launch {
            val checkpoint = checkpointDao.getCheckpoint()
            _hasCheckpoint.value = checkpoint != null
        }
    }

    /**
     * Each call launches a separate load, so calls that overlap can finish in any order, and the
     * last one to finish sets the state.
     */
    private fun refreshSnapshot() {
        viewModelScope.launch {
            _snapshotLoadState.value = SnapshotLoadState.Loading
            try {
                _snapshot.value = scoreStore.loadSnapshot()
                _snapshotLoadState.value = SnapshotLoadState.Ready
            } catch (error: Exception) {
                Log.e(TAG, "Failed to load saved scores", error)
                _snapshotLoadState.value = SnapshotLoadState.Error
            }
        }
    }

    fun retrySnapshotLoad() {
        refreshSnapshot()
    }

    /**
     * Any new filter, sort or search value is picked up by filteredSongs automatically.
     */
    fun updateFilter(filter: FilterState) { _filterState.value = filter }
    fun updateSort(key: SortKey) { _sortKey.value = key }
    fun updateSearchQuery(query: String) { _searchQuery.value = query }
    /**
     * The write is not awaited; dailySyncEnabled updates only once the store emits the new value.
     */
    fun setDailySyncEnabled(enabled: Boolean) {
        viewModelScope.launch { settingsStore.setDailySyncEnabled(enabled) }
    }
    fun setAutoResumeOnOpen(enabled: Boolean) {
        viewModelScope.launch { settingsStore.setAutoResumeOnOpen(enabled) }
    }

    fun setDashboardGridLayout(layout: DashboardGridLayout) {
        // Stored by enum name; dashboardGridLayout maps a stored name back, so "DUAL" gives DUAL
        // and an unknown name such as one from a removed option also gives DUAL.
        viewModelScope.launch { settingsStore.setDashboardGridLayout(layout.name) }
    }

    fun setDashboardCardDensity(density: DashboardCardDensity) {
        viewModelScope.launch { settingsStore.setDashboardCardDensity(density.name) }
    }

    fun importJson(uri: Uri) {
        viewModelScope.launch {
            // The old message is cleared first so a stale error isn't shown beside a new attempt.
            _errorMessage.value = null
            try {
                scoreStore.importJson(uri)
                // Runs only if the import did not throw, so a failed import leaves the current
                // snapshot untouched.
                refreshSnapshot()
            } catch (e: Exception) {
                _errorMessage.value = "Import failed: ${e.message ?: "unknown error"}"
            }
        }
    }

    fun exportJson(onUriReady: (Uri) -> Unit) {
        viewModelScope.launch {
            _errorMessage.value = null
            try {
                val uri = scoreStore.exportJson()
                // Called only on success, inside viewModelScope's main-thread context, so the
                // caller may start a share intent here.
                onUriReady(uri)
            } catch (e: Exception) {
                _errorMessage.value = "Export failed: ${e.message ?: "unknown error"}"
            }
        }
    }

    fun startSync(forceDeep: Boolean = false) {
        Log.d(TAG, "startSync() triggered")
        syncJob = viewModelScope.launch {
            val phase = syncEngine.progress.value.phase
            // The check runs inside the coroutine, so two quick calls can both see IDLE before
            // either changes the phase.
            if (phase != SyncPhase.IDLE && phase != SyncPhase.COMPLETED && phase != SyncPhase.FAILED) {
                Log.d(TAG, "startSync ignored; already running phase=$phase")
                return@launch
            }
            Log.d(TAG, "Starting in-process SyncEngine.sync()")
            try {
                syncEngine.sync(forceDeep).collectLatest { progress ->
                    Log.d(TAG, "Sync progress: ${progress.phase} ${progress.message}")
                    // Authentication failure forces logged-out; PREFLIGHT and FAILED leave the
                    // flag as it is, and any other phase means the engine got past login, so it
                    // sets logged-in.
                    if (progress.failureKind == SyncFailureKind.AUTHENTICATION) {
                        _isLoggedIn.value = false
                    } else if (progress.phase != SyncPhase.PREFLIGHT && progress.phase != SyncPhase.FAILED) {
                        _isLoggedIn.value = true
                    }
                    // A completed sync may have written new scores and cleared or saved a
                    // checkpoint, so both are reloaded.
                    if (progress.phase == SyncPhase.COMPLETED) {
                        refreshSnapshot()
                        checkCheckpoint()
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged here; they are not copied into errorMessage.
                Log.e(TAG, "Sync failed", e)
            }
        }
    }

    fun cancelSync() {
        Log.d(TAG, "cancelSync() triggered")
        // Both are cancelled: the job stops this collector, and the engine call stops the engine's
        // own work.
        syncJob?.cancel()
        syncEngine.cancel()
    }

    fun onActivityResume() {
        viewModelScope.launch {
            // Login is checked first because the auto-resume test below reads it.
            _isLoggedIn.value = syncEngine.isLoggedIn()
            val checkpoint = checkpointDao.getCheckpoint()
            val hasCheckpoint = checkpoint != null
            _hasCheckpoint.value = hasCheckpoint

            // Auto-resume needs a saved checkpoint, the user setting, a live login and an engine
            // not mid-sync; the setting is read from the store, as no screen may be collecting it.
            if (hasCheckpoint && settingsStore.autoResumeOnOpen.first() && _isLoggedIn.value &&
                (syncEngine.progress.value.phase == SyncPhase.IDLE ||
                 syncEngine.progress.value.phase == SyncPhase.COMPLETED ||
                 syncEngine.progress.value.phase == SyncPhase.FAILED)) {
                // startSync repeats the phase check inside its own coroutine, so this call can
                // still be ignored if a sync starts in between.
                startSync()
            }
        }
    }
}
