/*
 * Starts a sync in a way chosen by Android version: from Android 14 it schedules a user-initiated
 * job for SyncJobService needing any network; older versions start SyncService in the foreground.
 */
package com.velsavan.popscoreup.engine

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class SyncHostImpl(private val context: Context) : SyncHost {
    override fun startSync() {
        Log.d("SyncHost", "startSync() called, SDK_INT: ${Build.VERSION.SDK_INT}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d("SyncHost", "Scheduling UIDT job")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            
            val component = ComponentName(context, SyncJobService::class.java)
            // The fixed job ID 1 means scheduling again replaces any pending job with that ID
            // instead of adding another.
            val jobInfo = JobInfo.Builder(1, component) // Job ID 1 for Sync
                .setUserInitiated(true) // UIDT Flag
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()

            // The result code is only logged, so the caller does not learn whether scheduling
            // failed.
            val resultCode = scheduler.schedule(jobInfo)
            Log.d("SyncHost", "Job schedule result: $resultCode")
        } else {
            Log.d("SyncHost", "Starting foreground service")
            val intent = Intent(context, SyncService::class.java)
            context.startForegroundService(intent)
        }
    }
}
