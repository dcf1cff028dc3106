/*
 * Decides whether a failed background sync retries: null, authentication and permanent kinds fail,
 * and other kinds retry only while under the limit.
 */
package com.velsavan.popscoreup.engine

/** Bounded retry policy for transient background failures. */
object BackgroundSyncPolicy {
    const val MAX_TRANSIENT_ATTEMPTS = 3

    fun decisionFor(failureKind: SyncFailureKind?, runAttemptCount: Int): BackgroundSyncDecision =
        when {
            failureKind == null -> BackgroundSyncDecision.FAILURE
            failureKind == SyncFailureKind.AUTHENTICATION -> BackgroundSyncDecision.FAILURE
            failureKind == SyncFailureKind.PERMANENT -> BackgroundSyncDecision.FAILURE
            // With a limit of 3, counts 0 and 1 retry, and 2 or above fail.
            runAttemptCount + 1 < MAX_TRANSIENT_ATTEMPTS -> BackgroundSyncDecision.RETRY
            else -> BackgroundSyncDecision.FAILURE
        }
}
