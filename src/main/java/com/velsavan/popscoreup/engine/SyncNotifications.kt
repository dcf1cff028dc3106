/*
 * Builds and posts the notifications that report a score sync. They all use the low-importance
 * channel registered by createChannel, so createChannel has to run before anything is posted. A
 * SyncProgress snapshot becomes an ongoing notification that the caller posts itself. Completion
 * and failure results are posted here under one shared id.
 */
package com.velsavan.popscoreup.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.velsavan.popscoreup.R

object SyncNotifications {
    const val CHANNEL_ID = "sync_channel"
    const val NOTIFICATION_ID = 1

    /**
     * NotificationChannel needs API 26 or later. Registering the same CHANNEL_ID again does not
     * add a second channel.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Score Sync",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows progress of score synchronization"
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun createProgressNotification(context: Context, progress: SyncProgress): Notification {
        val contentText = "${progress.phase.name}: ${progress.message}"

        // The notification is ongoing, so it cannot be swiped away. setOnlyAlertOnce means
        // repeated progress updates under one id do not alert again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Syncing Pop'n Scores")
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(
                if (progress.maxPages > 0) progress.maxPages else 0,
                if (progress.maxPages > 0) progress.currentPage else 0,
                progress.maxPages <= 0
            )
            .build()
    }

    fun showCompletionNotification(context: Context, songCount: Int) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Sync Completed")
            .setContentText("Successfully loaded $songCount songs.")
            .setAutoCancel(true)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 2 (NOTIFICATION_ID + 1) keeps this result apart from anything posted under id 1.
        // Because failure uses id 2 as well, a later result replaces an earlier one.
        notificationManager.notify(NOTIFICATION_ID + 1, notification)
    }

    fun showFailureNotification(context: Context, error: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Sync Failed")
            .setContentText(error)
            .setAutoCancel(true)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID + 1, notification)
    }
}
