/*
 * Shows the dashboard. DashboardScreen collects the view-model flows and, based on
 * snapshotLoadState, shows either a status panel (loading or error) or the song grid.
 * DashboardGrid lays out a full-width summary row, then the song cards in one or two columns, and
 * centers an odd last song in its own row. Tapping a card stores the song in local selection
 * state, which opens SongDetailSheet. Dismissing the sheet hides it first and clears the selection
 * only after that finishes.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.model.Song
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Each collectAsState value triggers recomposition when its flow emits, so the branch below
    // and the grid contents track the view model without any explicit refresh calls.
    val filteredSongs by viewModel.filteredSongs.collectAsState()
    val snapshot by viewModel.snapshot.collectAsState()
    val snapshotLoadState by viewModel.snapshotLoadState.collectAsState()
    val stats by viewModel.stats.collectAsState()
    val gridLayout by viewModel.dashboardGridLayout.collectAsState()
    val cardDensity by viewModel.dashboardCardDensity.collectAsState()
    val sheet = rememberModalBottomSheetState()
    // Holds the tapped song for this screen only; while it is non-null the detail sheet is
    // composed below, whichever load branch is showing.
    var selected by remember { mutableStateOf<Song?>(null) }
    val scope = rememberCoroutineScope()

    when (snapshotLoadState) {
        // Loading shows a spinner with no retry button, because onRetry is left at its null
        // default.
        SnapshotLoadState.Loading -> DashboardStatus(
            message = stringResource(R.string.dashboard_loading),
            modifier = modifier,
            showProgress = true,
        )

        // Error is the only branch that passes onRetry, so only it shows a retry button, which
        // calls back into the view model.
        SnapshotLoadState.Error -> DashboardStatus(
            message = stringResource(R.string.dashboard_load_failed),
            modifier = modifier,
            showProgress = false,
            onRetry = viewModel::retrySnapshotLoad,
        )

        SnapshotLoadState.Ready -> {
            // The summary lambda reads snapshot at composition time. The profile header appears
            // only when both snapshot and its profile are non-null. The chart is always drawn, and
            // gets an empty list when snapshot is null.
            DashboardGrid(
                songs = filteredSongs,
                onSongClick = { selected = it },
                modifier = modifier,
                gridLayout = gridLayout,
                cardDensity = cardDensity,
                summary = {
                    snapshot?.profile?.let { prof ->
                        ProfileHeader(
                            profile = prof,
                            stats = stats,
                            songs = snapshot?.songs ?: emptyList(),
                        )
                    }
                    ScoreDistributionChart(
                        songs = snapshot?.songs ?: emptyList(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = Dimens.spacingLarge,
                                vertical = Dimens.spacingMedium,
                            ),
                    )
                },
            )
        }
    }

    selected?.let { song ->
        SongDetailSheet(song = song, sheetState = sheet, onDismiss = {
            scope.launch { sheet.hide() }.invokeOnCompletion {
                // The selection is cleared only after the hide coroutine completes and the sheet
                // reports it is not visible. Clearing it earlier would remove SongDetailSheet from
                // composition mid-animation. If the hide is cancelled and the sheet is still
                // visible, the song stays selected.
                if (!sheet.isVisible) selected = null
            }
        })
    }
}

@Composable
private fun DashboardStatus(
    message: String,
    modifier: Modifier = Modifier,
    showProgress: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(Dimens.spacingLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showProgress) {
            CircularProgressIndicator()
        }
        Text(
            text = message,
            modifier = Modifier.padding(top = if (showProgress) Dimens.spacingMedium else 0.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (onRetry != null) {
            Button(
                onClick = onRetry,
                modifier = Modifier.padding(top = Dimens.spacingMedium),
            ) {
                Text(stringResource(R.string.action_retry))
            }
        }
    }
}

@Composable
fun DashboardGrid(
    songs: List<Song>,
    onSongClick: (Song) -> Unit,
    modifier: Modifier = Modifier,
    gridLayout: DashboardGridLayout = DashboardGridLayout.DUAL,
    cardDensity: DashboardCardDensity = DashboardCardDensity.REGULAR,
    summary: @Composable () -> Unit = {},
) {
    // Any layout value other than SINGLE produces two columns.
    val columns = if (gridLayout == DashboardGridLayout.SINGLE) 1 else 2
    val effectiveDensity =
        if (columns == 1) cardDensity else DashboardCardDensity.REGULAR

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(Dimens.spacingSmall)
    ) {
        // The summary always comes first and spans every column. Its fixed string key keeps it
        // stable as the song list changes.
        item(
            key = "dashboard-summary",
            span = { GridItemSpan(maxLineSpan) },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                summary()
            }
        }

        // With no songs, the message follows the summary, and the items call below adds nothing
        // for an empty list.
        if (songs.isEmpty()) {
            item(
                key = "empty",
                span = { GridItemSpan(maxLineSpan) },
            ) {
                Text(stringResource(R.string.dashboard_no_songs))
            }
        }

        // With two columns an odd last song is left out here and shown centered in its own row below.
        val singleColumnSongs =
            if (columns == 2 && songs.size % 2 == 1) songs.dropLast(1) else songs

        // Keys come from detailUrl, so each song needs a distinct detailUrl, since lazy grids
        // reject duplicate keys.
        items(singleColumnSongs, key = { it.detailUrl }) { song ->
            SongCard(
                song = song,
                onClick = { onSongClick(song) },
                density = effectiveDensity,
            )
        }

        // The sizes differ only for an odd count in two columns. For example, five songs give four
        // paired cards above and the fifth here.
        if (singleColumnSongs.size != songs.size) {
            val remainder = songs.last()
            item(
                key = remainder.detailUrl,
                span = { GridItemSpan(maxLineSpan) },
            ) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    SongCard(
                        song = remainder,
                        onClick = { onSongClick(remainder) },
                        modifier = Modifier.fillMaxWidth(0.5f),
                        density = effectiveDensity,
                    )
                }
            }
        }
    }
}
