/*
 * Shows the app's settings screen and connects each control to AppViewModel. Current values come
 * from the view model's state flows through collectAsState, so the screen recomposes whenever one
 * of them changes. User actions go back through the view model's setters. The daily-sync switch
 * also schedules or cancels work through SyncScheduler. Export receives a URI from the view model
 * and hands it to a share chooser. Import opens the system document picker and passes the chosen
 * URI back to the view model. The header shows a version label built from the installed package
 * info by versionLabel.
 */
package com.velsavan.popscoreup.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.pm.PackageInfoCompat
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.engine.SyncScheduler

/**
 * onDeepSync defaults to a lambda that calls viewModel.startSync(true). A caller can pass its own
 * action, which replaces that call completely.
 */
@Composable
fun SettingsScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier,
    onDeepSync: () -> Unit = { viewModel.startSync(true) },
) {
    val context = LocalContext.current
    // stringResource is composable, so it cannot run inside the export callback. The chooser title
    // is resolved here during composition, and the callback uses this captured value.
    val exportChooser = stringResource(R.string.settings_export_chooser)
    // The launcher has to be registered during composition. OpenDocument returns a null URI when
    // the user backs out of the picker, so importJson runs only when a document was actually
    // chosen.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { viewModel.importJson(it) }
    }
    // Each of these delegated values subscribes to one view-model flow. A new value from any of
    // them recomposes the screen with the updated state.
    val dailySyncEnabled by viewModel.dailySyncEnabled.collectAsState()
    val autoResumeOnOpen by viewModel.autoResumeOnOpen.collectAsState()
    val dashboardGridLayout by viewModel.dashboardGridLayout.collectAsState()
    val dashboardCardDensity by viewModel.dashboardCardDensity.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Dimens.spacingLarge),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // remember(context) keeps the package-manager lookup out of every recomposition. It runs
        // again only if the context changes.
        Text(
            remember(context) {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // getLongVersionCode packs versionCodeMajor into the upper 32 bits. toInt keeps
                // only the lower 32 bits, which hold the plain versionCode.
                val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
                // versionName can be null on PackageInfo, so orEmpty turns a null into a String
                // before it reaches versionLabel.
                versionLabel(packageInfo.versionName.orEmpty(), versionCode)
            },
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(Dimens.spacingXLarge))
        Text(
            stringResource(R.string.settings_dashboard),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.settings_song_grid),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = Dimens.spacingSmall),
        )
        // These two chips act like a radio pair. Each one is selected only when the collected
        // layout matches its value, and a click just stores the new layout.
        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
            FilterChip(
                selected = dashboardGridLayout == DashboardGridLayout.SINGLE,
                onClick = { viewModel.setDashboardGridLayout(DashboardGridLayout.SINGLE) },
                label = { Text(stringResource(R.string.settings_one_column)) },
            )
            FilterChip(
                selected = dashboardGridLayout == DashboardGridLayout.DUAL,
                onClick = { viewModel.setDashboardGridLayout(DashboardGridLayout.DUAL) },
                label = { Text(stringResource(R.string.settings_two_columns)) },
            )
        }
        // Density chips appear only while the layout is SINGLE. Choosing DUAL hides them, and this
        // screen makes no density call when that happens.
        if (dashboardGridLayout == DashboardGridLayout.SINGLE) {
            Text(
                stringResource(R.string.settings_card_density),
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                FilterChip(
                    selected = dashboardCardDensity == DashboardCardDensity.REGULAR,
                    onClick = { viewModel.setDashboardCardDensity(DashboardCardDensity.REGULAR) },
                    label = { Text(stringResource(R.string.settings_density_regular)) },
                )
                FilterChip(
                    selected = dashboardCardDensity == DashboardCardDensity.COMPACT,
                    onClick = { viewModel.setDashboardCardDensity(DashboardCardDensity.COMPACT) },
                    label = { Text(stringResource(R.string.settings_density_compact)) },
                )
            }
        }

        Spacer(Modifier.height(Dimens.spacingXLarge))
        Text(
            stringResource(R.string.settings_background_sync),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Dimens.spacingSmall),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width the switch does not need. Long
            // descriptions then wrap instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.settings_daily_auto_sync),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    stringResource(R.string.settings_daily_auto_sync_description),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // checked follows the collected flow, not a local state. The switch moves only after
            // setDailySyncEnabled updates that flow.
            Switch(
                checked = dailySyncEnabled,
                onCheckedChange = { enabled ->
                    viewModel.setDailySyncEnabled(enabled)
                    if (enabled) SyncScheduler.scheduleDailySync(context)
                    else SyncScheduler.cancelDailySync(context)
                },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.settings_auto_resume),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    stringResource(R.string.settings_auto_resume_description),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The method reference passes the new Boolean straight to the view model. Unlike daily
            // sync, this switch has no scheduling side effect.
            Switch(
                checked = autoResumeOnOpen,
                onCheckedChange = viewModel::setAutoResumeOnOpen,
            )
        }

        Spacer(Modifier.height(Dimens.spacingXLarge))
        Text(
            stringResource(R.string.settings_data_management),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(Dimens.spacingSmall))
        // exportJson produces the file and supplies its URI through the callback. The share intent
        // is built only when that callback runs.
        Button(
            onClick = {
                viewModel.exportJson { uri ->
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "application/json"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this read grant, the app picked from the chooser could not open
                        // the content URI placed in EXTRA_STREAM.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The chooser makes the user pick a target each time, titled with the string
                    // captured during composition.
                    context.startActivity(Intent.createChooser(share, exportChooser))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.settings_export_scores))
        }
        Spacer(Modifier.height(Dimens.spacingSmall))
        // The MIME array limits the picker to JSON documents. The chosen URI comes back through
        // importLauncher's callback, not here.
        Button(
            onClick = { importLauncher.launch(arrayOf("application/json")) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.settings_import_scores))
        }
        // A null errorMessage removes both the spacer and the text. A non-null message appears in
        // the error color just below the import and export buttons.
        errorMessage?.let { message ->
            Spacer(Modifier.height(Dimens.spacingMedium))
            Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(Dimens.spacingXLarge))
        HorizontalDivider()
        Spacer(Modifier.height(Dimens.spacingLarge))
        Text(
            stringResource(R.string.settings_diagnostics),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.settings_deep_sync_description),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = Dimens.spacingSmall),
        )
        // This button runs onDeepSync directly, so with the default parameter it calls
        // viewModel.startSync(true) on every tap.
        Button(onClick = onDeepSync, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.settings_deep_sync))
        }

        // The About section is static text only, with no state or actions.
        Spacer(Modifier.height(Dimens.spacingXLarge))
        Text(
            stringResource(R.string.settings_about),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(Dimens.spacingSmall))
        Text(
            stringResource(R.string.settings_about_fan_project),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Dimens.spacingSmall))
        Text(
            stringResource(R.string.settings_about_privacy),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Dimens.spacingSmall))
        Text(
            stringResource(R.string.settings_about_login),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * versionLabel is a plain function with no Android dependency. For example, a name of "1.2" with
 * code 42 gives "Version 1.2 (42)".
 */
fun versionLabel(versionName: String, versionCode: Int): String =
    "Version $versionName ($versionCode)"
