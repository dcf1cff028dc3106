package com.velsavan.popscoreup.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.graphics.vector.ImageVector
import com.velsavan.popscoreup.R

/** Top-level navigation destinations, shown in the bar or rail in [all] order. */
sealed class Destination(
    val route: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
) {
    /**
     * The route is the navigation key and must stay unique among the destinations.
     */
    data object Dashboard : Destination("dashboard", R.string.nav_dashboard, Icons.Filled.Dashboard)
    data object Class : Destination("class", R.string.nav_class, Icons.Filled.School)
    data object Sync : Destination("sync", R.string.nav_sync, Icons.Filled.Sync)
    data object Settings : Destination("settings", R.string.nav_settings, Icons.Filled.Settings)

    companion object {
        // A getter, not a stored list: the companion can initialise before the objects, which
        // would leave nulls in an eagerly built list.
        val all: List<Destination>
            get() = listOf(Dashboard, Class, Sync, Settings)
    }
}
