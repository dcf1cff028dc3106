/*
 * Persists four user settings in the Preferences DataStore reached through context.dataStore,
 * exposing each as a Flow and writing each through a suspend setter. A setter's write reaches
 * readers when the store emits its next snapshot; unset keys read as fixed defaults.
 */
package com.velsavan.popscoreup.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {
    /**
     * These key names identify stored values, so renaming one leaves earlier saved values unread
     * and readers fall back to defaults.
     */
    private val DAILY_SYNC_ENABLED = booleanPreferencesKey("daily_sync_enabled")
    private val AUTO_RESUME_ON_OPEN = booleanPreferencesKey("auto_resume_on_open")
    private val DASHBOARD_GRID_LAYOUT = stringPreferencesKey("dashboard_grid_layout")
    private val DASHBOARD_CARD_DENSITY = stringPreferencesKey("dashboard_card_density")

    /**
     * Maps every preferences snapshot, so it can re-emit when any key changes, not just this one;
     * an unset key yields false.
     */
    val dailySyncEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[DAILY_SYNC_ENABLED] ?: false
    }

    /**
     * Unset reads as true, unlike daily sync.
     */
    val autoResumeOnOpen: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[AUTO_RESUME_ON_OPEN] ?: true
    }

    val dashboardGridLayout: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[DASHBOARD_GRID_LAYOUT] ?: "DUAL"
    }

    val dashboardCardDensity: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[DASHBOARD_CARD_DENSITY] ?: "REGULAR"
    }

    /**
     * edit applies the block as one transactional update and suspends until it is written.
     */
    suspend fun setDailySyncEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[DAILY_SYNC_ENABLED] = enabled
        }
    }

    suspend fun setAutoResumeOnOpen(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[AUTO_RESUME_ON_OPEN] = enabled
        }
    }

    suspend fun setDashboardGridLayout(value: String) {
        context.dataStore.edit { preferences ->
            preferences[DASHBOARD_GRID_LAYOUT] = value
        }
    }

    suspend fun setDashboardCardDensity(value: String) {
        context.dataStore.edit { preferences ->
            preferences[DASHBOARD_CARD_DENSITY] = value
        }
    }
}
