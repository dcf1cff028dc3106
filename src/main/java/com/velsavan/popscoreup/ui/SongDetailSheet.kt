/*
 * Shows one song in a modal bottom sheet: title, artist and genre, then one section for each chart
 * that exists, then a button that opens the song's detailUrl with ACTION_VIEW. SongDetailSheet
 * decides which difficulties appear. ChartDetails reads every per-chart value from Song for one
 * difficulty and prints a line only for values that are present. Dismissal is left to the caller,
 * through onDismiss and the SheetState it supplies.
 */
package com.velsavan.popscoreup.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.MedalFormatting
import com.velsavan.popscoreup.model.ScoreSemantics
import com.velsavan.popscoreup.model.Song

/** Bottom sheet with the per-chart details of one song and a link to its e-amusement page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongDetailSheet(song: Song, sheetState: SheetState, onDismiss: () -> Unit) {
    // Read during composition because composition locals cannot be read inside the onClick lambda.
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Scrolls so a song with all four charts still fits in the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Dimens.spacingLarge),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
        ) {
            Text(song.title, style = MaterialTheme.typography.titleLarge)
            Text(song.artist, style = MaterialTheme.typography.bodyMedium)
            Text(song.genre, style = MaterialTheme.typography.bodySmall)

            // A null score means the chart does not exist; 0 means it exists but is unplayed.
            ChartDifficulty.entries
                .filter { song.score(it) != null }
                .forEach { difficulty ->
                    HorizontalDivider()
                    ChartDetails(song, difficulty)
                }

            Button(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(song.detailUrl)))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Dimens.spacingMedium),
            ) {
                Text(stringResource(R.string.song_open_eamusement))
            }
        }
    }
}

/**
 * Missing values drop their line, except three that print a placeholder: a null level prints a
 * dash, a null medal prints the no-medal text, and judgements with no values print the no-data
 * text.
 */
@Composable
private fun ChartDetails(song: Song, difficulty: ChartDifficulty) {
    val score = song.score(difficulty)
    val playCount = song.playCount(difficulty)
    val clearCount = song.clearCount(difficulty)
    val judgements = song.judgementCounts(difficulty)
    val options = song.optionSettings(difficulty)

    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
        Text(
            stringResource(
                R.string.song_level,
                difficulty.name,
                song.level(difficulty)?.toString() ?: "–",
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        // The elvis applies only when the medal is null, because the let branch returns Unit,
        // which is never null.
        song.medal(difficulty)?.let { MedalBadge(medal = it, size = 32.dp) }
            ?: Text(stringResource(R.string.song_no_medal))
        // Prints nothing when rankLabel returns null.
        MedalFormatting.rankLabel(song.rank(difficulty))?.let { Text(it) }
        Text(
            if (ScoreSemantics.isPlayed(score)) {
                score.toString()
            } else {
                stringResource(R.string.song_score_unplayed)
            },
        )
        playCount?.let { Text(stringResource(R.string.song_play_count, it)) }
        // Fails are derived rather than stored. For example, 12 plays and 9 clears print 9 clears
        // and 3 fails. The line needs both counts.
        if (playCount != null && clearCount != null) {
            Text(stringResource(R.string.song_clear_fail_counts, clearCount, playCount - clearCount))
        }
        song.fullComboCount(difficulty)?.let {
            Text(stringResource(R.string.song_full_combo_count, it))
        }
        song.perfectCount(difficulty)?.let { Text(stringResource(R.string.song_perfect_count, it)) }
        song.highlightCount(difficulty)?.let {
            Text(stringResource(R.string.song_highlight_count, it))
        }
        // hasAnyValue only says at least one count exists, so each judgement is still null-checked
        // and missing ones are skipped.
        if (judgements.hasAnyValue) {
            judgements.cool?.let { Text(stringResource(R.string.judgement_cool, it)) }
            judgements.great?.let { Text(stringResource(R.string.judgement_great, it)) }
            judgements.good?.let { Text(stringResource(R.string.judgement_good, it)) }
            judgements.bad?.let { Text(stringResource(R.string.judgement_bad, it)) }
        } else {
            Text(stringResource(R.string.song_no_judgement_data))
        }
        if (options.isNotEmpty()) {
            // Options are joined with a comma and a space, so ["A", "B"] prints "A, B".
            Text(stringResource(R.string.song_last_options, options.joinToString(", ")))
        }
    }
}
