/*
 * Shows a projected class estimate computed from the songs in the view model's snapshot. Each time
 * the snapshot changes, the songs go through PopnClassAdapter.makeInputs and then
 * PopnClassCalculator.calculate. The result is wrapped with unresolved titles, a song lookup and
 * the profile's class value. The ranked charts are then split into current and legacy pools, and
 * each pool is listed under its own summary header, below a header card that compares the estimate
 * with the profile value. When there are no songs or no ranked charts, a guidance screen is shown
 * instead. Small helpers map difficulties to colours and short labels and format scores.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.popnclass.PopnClassAdapter
import com.velsavan.popscoreup.popnclass.PopnClassCalculator
import com.velsavan.popscoreup.popnclass.PopnClassPool
import com.velsavan.popscoreup.popnclass.PopnClassRankedChart
import com.velsavan.popscoreup.popnclass.difficulty
import com.velsavan.popscoreup.ui.theme.colorEX
import com.velsavan.popscoreup.ui.theme.colorHyper
import com.velsavan.popscoreup.ui.theme.colorLight
import com.velsavan.popscoreup.ui.theme.colorNormal
import com.velsavan.popscoreup.ui.theme.colorPopnPurple

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.abs

@Composable
fun ClassScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier,
) {
    // The snapshot can be null, and every new emission recomposes this screen.
    val snapshot by viewModel.snapshot.collectAsState()

    // Keyed on the snapshot, so the adapter and calculator rerun only when the snapshot changes,
    // not on every recomposition.
    val classState = remember(snapshot) {
        val songs = snapshot?.songs.orEmpty()
        // The labelled return leaves the remember block early, so the calculator never runs on an
        // empty song list.
        if (songs.isEmpty()) return@remember ClassUiState.empty
        val adapterOutput = PopnClassAdapter.makeInputs(songs)
        val result = PopnClassCalculator.calculate(adapterOutput.inputs)
        // songLookup is keyed by detailUrl, but rows look it up with input.songID, so a title
        // appears only when those two values match. With duplicate detailUrls, associateBy keeps
        // the last song. konamiClass is null whenever the snapshot, profile or class value is
        // missing.
        ClassUiState(
            result = result,
            unresolvedTitles = adapterOutput.unresolvedPoolSongTitles,
            songLookup = songs.associateBy { it.detailUrl },
            konamiClass = snapshot?.profile?.profile?.popnClassValue,
        )
    }

    val result = classState.result
    // Either case shows the guidance screen, and the return skips building the list entirely.
    if (result == null || result.rankedCharts.isEmpty()) {
        EmptyClassState(modifier = modifier)
        return
    }

    // Keeps only current-pool charts that have a pool rank and count toward the class, ordered by
    // ascending rank, so ranks 3, 1, 2 are listed as 1, 2, 3. Keyed on the result so this
    // filtering is not repeated on each recomposition.
    val current = remember(result) {
        result.rankedCharts
            .filter { it.input.pool == PopnClassPool.CURRENT && it.poolRank != null && it.contributesToClass }
            .sortedBy { it.poolRank }
    }
    // Same rule as the current pool, applied to legacy charts.
    val legacy = remember(result) {
        result.rankedCharts
            .filter { it.input.pool == PopnClassPool.LEGACY && it.poolRank != null && it.contributesToClass }
            .sortedBy { it.poolRank }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = Dimens.spacingXLarge),
    ) {
        // LazyColumn keys must be unique across the whole list. The fixed header keys and the
        // "c-"/"l-" prefixes on chart keys keep the two pools and the headers apart.
        item(key = "header") {
            ClassHeaderCard(
                projectedClass = result.displayedClass,
                konamiClass = classState.konamiClass,
                modifier = Modifier.padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingMedium),
            )
        }

        if (classState.unresolvedTitles.isNotEmpty()) {
            item(key = "unresolved") {
                UnresolvedNotice(
                    count = classState.unresolvedTitles.size,
                    modifier = Modifier.padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingSmall),
                )
            }
        }

        item(key = "current-header") {
            PoolSectionHeader(
                title = stringResource(R.string.class_current_pool),
                selectedCount = current.size,
                limit = PopnClassPool.CURRENT.songLimit,
                contributionPoints = result.currentContribution * 60.0,
            )
        }
        // The song can be missing from the lookup, in which case the row falls back to the
        // unknown-song title.
        items(current, key = { "c-${it.input.chartID}" }) { chart ->
            ContributionRow(chart, classState.songLookup[chart.input.songID])
        }

        item(key = "legacy-header") {
            // The top padding separates the legacy header from the last current-pool row.
            Column(modifier = Modifier.padding(top = Dimens.spacingMedium)) {
                PoolSectionHeader(
                    title = stringResource(R.string.class_legacy_pool),
                    selectedCount = legacy.size,
                    limit = PopnClassPool.LEGACY.songLimit,
                    contributionPoints = result.legacyContribution * 60.0,
                )
            }
        }
        items(legacy, key = { "l-${it.input.chartID}" }) { chart ->
            ContributionRow(chart, classState.songLookup[chart.input.songID])
        }
    }
}

@Composable
private fun ClassHeaderCard(
    projectedClass: Double,
    konamiClass: Double?,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimens.cornerRadiusLarge),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(Dimens.spacingLarge),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = String.format(Locale.US, "%.2f", projectedClass),
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                    color = colorPopnPurple,
                )
                Text(
                    text = stringResource(R.string.class_projected),
                    modifier = Modifier.padding(bottom = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            if (konamiClass != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = stringResource(R.string.class_konami_value, konamiClass),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Medium,
                    )
                    // A positive delta means the estimate is above the profile value. For example,
                    // 40.50 against 40.12 gives "+0.38", and the %+ flag always prints the sign.
                    val delta = projectedClass - konamiClass
                    Text(
                        text = String.format(Locale.US, "%+.2f", delta),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (abs(delta) < 0.01) {
                            // Differences under 0.01 in either direction are highlighted in the
                            // primary colour, marking a match at two decimals.
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            } else {
                // Without a profile class value there is nothing to compare against, so a prompt
                // to sync is shown instead of the delta row.
                Text(
                    text = stringResource(R.string.class_sync_to_compare),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Text(
                text = stringResource(R.string.class_estimate_disclaimer),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

@Composable
private fun UnresolvedNotice(count: Int, modifier: Modifier = Modifier) {
    Text(
        text = pluralStringResource(R.plurals.class_unknown_pool_count, count, count),
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
    )
}

@Composable
private fun PoolSectionHeader(
    title: String,
    selectedCount: Int,
    limit: Int,
    contributionPoints: Double,
) {
    // The slightly transparent surface with tonal elevation sets the section header apart from the
    // rows around it.
    Surface(
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingMedium),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.class_pool_summary, selectedCount, limit, contributionPoints),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun ContributionRow(chart: PopnClassRankedChart, song: Song?) {
    // difficulty() can return null, and both difficultyColor and difficultyShort accept null.
    val diff = chart.input.difficulty()
    val diffColor = difficultyColor(diff)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spacingLarge, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "${chart.poolRank ?: 0}",
            modifier = Modifier.width(24.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The badge background is the difficulty colour at 20% alpha, with the label drawn in the
        // full colour on top.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(diffColor.copy(alpha = 0.2f), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = difficultyShort(diff),
                color = diffColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // An empty fixed-width box acts as a horizontal spacer between the badge and the text
        // column.
        Box(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A song missing from the lookup still gets a readable title from the resource string.
            val title = song?.title ?: stringResource(R.string.class_unknown_song)
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${chart.input.medal.displayLabel}  Lv${chart.input.level}  ${formatScore(chart.input.score)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = String.format(Locale.US, "%.2f", chart.publishedPoints),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun EmptyClassState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(Dimens.spacingXLarge),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.class_no_data),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Box(modifier = Modifier.height(Dimens.spacingMedium))
            Text(
                text = stringResource(R.string.class_no_data_guidance),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * BIG and null both fall to the else branch and are drawn in gray.
 */
private fun difficultyColor(difficulty: ChartDifficulty?): Color =
    when (difficulty) {
        ChartDifficulty.LIGHT -> colorLight
        ChartDifficulty.NORMAL -> colorNormal
        ChartDifficulty.HYPER -> colorHyper
        ChartDifficulty.EX -> colorEX
        else -> Color.Gray
    }

/**
 * There is no else branch, so this expression compiles only while every ChartDifficulty constant
 * and null is listed. A new constant needs a label here.
 */
private fun difficultyShort(difficulty: ChartDifficulty?): String =
    when (difficulty) {
        ChartDifficulty.LIGHT -> "LT"
        ChartDifficulty.NORMAL -> "NM"
        ChartDifficulty.HYPER -> "HY"
        ChartDifficulty.EX -> "EX"
        ChartDifficulty.BIG -> "BG"
        null -> "?"
    }

private fun formatScore(score: Int): String =
    NumberFormat.getIntegerInstance(Locale.US).format(score)
