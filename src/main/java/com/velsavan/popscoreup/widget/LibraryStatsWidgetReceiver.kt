/*
 * Connects the app-widget receiver to Glance by naming the LibraryStatsWidget it renders. One
 * widget object is created for each receiver instance.
 */
package com.velsavan.popscoreup.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Hosts [LibraryStatsWidget] (declared with res/xml/library_stats_widget_info.xml). */
class LibraryStatsWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LibraryStatsWidget()
}
