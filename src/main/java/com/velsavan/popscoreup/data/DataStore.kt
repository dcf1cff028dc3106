package com.velsavan.popscoreup.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one Preferences DataStore of the process, shared by SettingsStore and WidgetSnapshotStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
