/*
 * Names each phase a sync reports. Progress notifications show the constant's name verbatim.
 */
package com.velsavan.popscoreup.engine

import kotlinx.serialization.Serializable

@Serializable
enum class SyncPhase {
    IDLE,
    PREFLIGHT,
    PROFILE,
    SCORES,
    METADATA,
    ENRICHMENT,
    JACKETS,
    FINALIZING,
    COMPLETED,
    FAILED
}
