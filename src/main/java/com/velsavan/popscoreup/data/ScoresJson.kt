package com.velsavan.popscoreup.data

import kotlinx.serialization.json.Json

/**
 * The one Json that writes and reads snapshots, checkpoint songs, the catalogue cache, the retry
 * keys and the widget snapshot; keys it does not know are skipped, so older readers keep working.
 */
val scoresJson = Json { ignoreUnknownKeys = true }
