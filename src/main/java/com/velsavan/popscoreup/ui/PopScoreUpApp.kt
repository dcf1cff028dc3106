/*
 * Builds the app shell: a Scaffold of navigation destinations, with either a side rail or a bottom
 * bar chosen by the available width, plus filter and sort bottom sheets. A single
 * NavHostController is shared by the NavHost, the dashboard-only top bar and both navigation
 * components, so they all react to the same back stack. The top bar sets two visibility flags that
 * put the sheets into composition. Each sheet's dismiss callback animates it away before clearing
 * its flag. Bar and rail items come from one shared helper, so tab selection and navigation behave
 * the same in both layouts.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PopScoreUpApp(viewModel: AppViewModel) {
    val navController = rememberNavController()
    val coroutineScope = rememberCoroutineScope()
    // The sheet states are remembered here, not inside the sheets, so the dismiss callbacks below
    // can call hide() on them before the visibility flags drop.
    val filterSheetState = rememberModalBottomSheetState()
    val sortSheetState = rememberModalBottomSheetState()
    // These flags decide whether each sheet is composed at all; the top bar sets them and only a
    // finished hide clears them.
    var filterSheetVisible by remember { mutableStateOf(false) }
    var sortSheetVisible by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The maximum width in dp, truncated to an integer, decides between a side rail and a
        // bottom bar; exactly one of the two is shown.
        val useRail = usesNavigationRail(maxWidth.value.toInt())

        Row(modifier = Modifier.fillMaxSize()) {
            if (useRail) {
                AppNavigationRail(navController = navController)
            }

            // weight(1f) gives the Scaffold all the width left beside the rail, or the full width
            // when no rail is shown.
            Scaffold(
                modifier = Modifier.weight(1f),
                topBar = {
                    val currentEntry by navController.currentBackStackEntryAsState()
                    if (currentEntry?.destination?.route == Destination.Dashboard.route) {
                        // Only the dashboard route gets this filter and sort bar; every other
                        // destination has no top bar.
                        DashboardTopBar(
                            viewModel = viewModel,
                            onOpenFilters = { filterSheetVisible = true },
                            onOpenSort = { sortSheetVisible = true },
                        )
                    }
                },
                bottomBar = {
                    if (!useRail) {
                        AppNavigationBar(navController = navController)
                    }
                },
            ) { paddingValues ->
                NavHost(
                    navController = navController,
                    startDestination = Destination.Dashboard.route,
                    modifier = Modifier.padding(paddingValues),
                ) {
                    composable(Destination.Dashboard.route) {
                        DashboardScreen(viewModel = viewModel)
                    }
                    composable(Destination.Class.route) {
                        ClassScreen(viewModel = viewModel)
                    }
                    composable(Destination.Sync.route) {
                        SyncScreen(viewModel = viewModel)
                    }
                    composable(Destination.Settings.route) {
                        // A deep sync first moves to the Sync screen and then starts the sync with
                        // forceDeep set.
                        SettingsScreen(
                            viewModel = viewModel,
                            onDeepSync = {
                                navController.navigate(Destination.Sync.route) {
                                    // launchSingleTop keeps repeated deep-sync requests from
                                    // stacking extra Sync screens on the back stack.
                                    launchSingleTop = true
                                }
                                viewModel.startSync(forceDeep = true)
                            },
                        )
                    }
                }
            }
        }
    }

    // The sheets are composed after the whole layout box, outside the Scaffold.
    if (filterSheetVisible) {
        FilterSheet(
            viewModel = viewModel,
            sheetState = filterSheetState,
            onDismiss = {
                coroutineScope.launch {
                    filterSheetState.hide()
                }.invokeOnCompletion {
                    // The flag is cleared only if the sheet really ended up hidden, so a hide that
                    // did not complete leaves the sheet in composition.
                    if (!filterSheetState.isVisible) filterSheetVisible = false
                }
            },
        )
    }

    if (sortSheetVisible) {
        SortSheet(
            viewModel = viewModel,
            sheetState = sortSheetState,
            onDismiss = {
                coroutineScope.launch {
                    sortSheetState.hide()
                }.invokeOnCompletion {
                    // This follows the same pattern as the filter sheet: hide first, then remove
                    // the sheet from composition once it is no longer visible.
                    if (!sortSheetState.isVisible) sortSheetVisible = false
                }
            },
        )
    }
}

@Composable
private fun AppNavigationBar(navController: NavHostController) {
    NavigationBar {
        NavigationItems(navController = navController) { selected, onClick, destination ->
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(stringResource(destination.labelRes)) },
            )
        }
    }
}

@Composable
private fun AppNavigationRail(navController: NavHostController) {
    NavigationRail {
        NavigationItems(
            navController = navController,
        ) { selected, onClick, destination ->
            NavigationRailItem(
                selected = selected,
                onClick = onClick,
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(stringResource(destination.labelRes)) },
            )
        }
    }
}

/**
 * One item is emitted per entry in Destination.all, and each gets its selection state and click
 * action, so the bar and the rail only choose which item composable to draw.
 */
@Composable
private fun NavigationItems(
    navController: NavHostController,
    item: @Composable (Boolean, () -> Unit, Destination) -> Unit,
) {
    val currentEntry by navController.currentBackStackEntryAsState()
    // Selection compares route strings exactly, so a tab is highlighted only while its route is
    // the current back stack entry.
    val currentRoute = currentEntry?.destination?.route
    Destination.all.forEach { destination ->
        val selected = currentRoute == destination.route
        item(
            selected,
            {
                navController.navigate(destination.route) {
                    // Popping up to the graph's start destination stops the back stack from
                    // growing as tabs are switched, and saveState keeps the state of the popped
                    // screens.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // launchSingleTop avoids a duplicate entry when the current tab is tapped
                    // again, and restoreState brings back the state saved earlier for the target
                    // tab.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            destination,
        )
    }
}
