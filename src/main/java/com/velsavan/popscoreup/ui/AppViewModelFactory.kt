/*
 * Builds AppViewModel for a ViewModelProvider and hands it the five stores and engines given to
 * this factory.
 */
package com.velsavan.popscoreup.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velsavan.popscoreup.data.CheckpointDao
import com.velsavan.popscoreup.data.ScoreStore
import com.velsavan.popscoreup.data.SettingsStore
import com.velsavan.popscoreup.engine.SyncEngine
import com.velsavan.popscoreup.engine.SyncHost

class AppViewModelFactory(
    private val scoreStore: ScoreStore,
    private val syncEngine: SyncEngine,
    private val syncHost: SyncHost,
    private val checkpointDao: CheckpointDao,
    private val settingsStore: SettingsStore
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of AppViewModel, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
            // The cast is unchecked, and it holds because AppViewModel is assignable to the
            // requested class.
            return AppViewModel(scoreStore, syncEngine, syncHost, checkpointDao, settingsStore) as T
        }
        // Any other requested class fails here instead of returning an object.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
