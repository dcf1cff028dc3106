package com.velsavan.popscoreup.engine

/**
 * Which on-device acquisition tier to run for a given sync invocation.
 */
enum class SyncMode {
    /** Nothing changed since the last successful sync. */
    NOOP,

    /** Tier 1: re-fetch only the recently played songs that changed. */
    QUICK,

    /** Tier 2: full snapshot pass. */
    FULL,

    /** Tier 3: deep sync, used when nothing usable is stored yet. */
    DEEP,
}
