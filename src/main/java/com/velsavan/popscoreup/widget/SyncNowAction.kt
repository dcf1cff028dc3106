package com.velsavan.popscoreup.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.velsavan.popscoreup.engine.SyncHostImpl

/** The widget's SYNC button: starts a background sync the way the OS version allows. */
class SyncNowAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A fresh host from the widget's context, as no activity or view model exists here;
        // glanceId and parameters are ignored, so every placed widget starts the same sync.
        SyncHostImpl(context).startSync()
    }
}
