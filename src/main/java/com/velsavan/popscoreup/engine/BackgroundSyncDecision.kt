package com.velsavan.popscoreup.engine

/** Outcome for a background sync run. */
enum class BackgroundSyncDecision { SUCCESS, RETRY, FAILURE }
