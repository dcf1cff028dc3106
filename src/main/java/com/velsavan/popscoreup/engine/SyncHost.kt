package com.velsavan.popscoreup.engine

/**
 * Platform-specific sync execution contract.
 * Responsible for starting the sync process in the way suited to the OS version.
 */
interface SyncHost {
    /**
     * Initiates the sync process.
     */
    fun startSync()
}
