/*
 * Maps a sync error to a failure kind: authentication errors, any other I/O error as transient,
 * and everything else as permanent.
 */
package com.velsavan.popscoreup.engine

import java.io.IOException

object SyncFailureClassifier {
    fun classify(error: Throwable): SyncFailureKind {
        return when (error) {
            is AuthenticationRequiredException -> SyncFailureKind.AUTHENTICATION
            is IOException -> SyncFailureKind.TRANSIENT // Includes SocketTimeoutException, ConnectException, UnknownHostException
            else -> SyncFailureKind.PERMANENT
        }
    }
}
