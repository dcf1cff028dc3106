package com.velsavan.popscoreup.engine

/**
 * Callers decide retry behaviour from this; only TRANSIENT comes from I/O errors.
 */
enum class SyncFailureKind {
    AUTHENTICATION,  // Authentication required
    TRANSIENT,       // Network errors (timeout, connection failed, etc.)
    PERMANENT        // Any other error
}
