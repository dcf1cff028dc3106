/*
 * Keeps one WidgetLibrarySnapshot in the app's preferences DataStore as a JSON string and reads it
 * back as a Flow. Both directions use scoresJson with the same serializer, so what saveSnapshot
 * writes is what snapshot decodes.
 */
package com.velsavan.popscoreup.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WidgetSnapshotStore(private val context: Context) {
    private val WIDGET_SNAPSHOT = stringPreferencesKey("widget_snapshot")

    // Emits null when nothing is stored or the stored JSON cannot be decoded.
    val snapshot: Flow<WidgetLibrarySnapshot?> =
        context.dataStore.data.map { preferences ->
            preferences[WIDGET_SNAPSHOT]?.let { encoded ->
                try {
                    scoresJson.decodeFromString(WidgetLibrarySnapshot.serializer(), encoded)
                } catch (e: Exception) {
                    null
                }
            }
        }

    suspend fun saveSnapshot(snapshot: WidgetLibrarySnapshot) {
        // Writing the same key replaces any earlier snapshot, and the snapshot flow emits the new
        // value once the edit completes.
        context.dataStore.edit { preferences ->
            preferences[WIDGET_SNAPSHOT] = scoresJson.encodeToString(WidgetLibrarySnapshot.serializer(), snapshot)
        }
    }
}
