/*
 * Renders a card showing how a song list spreads over buckets, with a segmented toggle between
 * rank and medal grouping. The chosen mode is local remembered state. Changing it or the song list
 * recomputes the buckets through ScoreDistribution, and the largest count is taken from those
 * buckets. Each bucket becomes a DistributionBarRow whose bar length is its count divided by that
 * largest count, animated, and colored by barColor from the bucket's original index. When the
 * largest count is zero, one message replaces all bars.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.model.DistributionBucket
import com.velsavan.popscoreup.model.ScoreDistribution
import com.velsavan.popscoreup.model.Song

@Composable
fun ScoreDistributionChart(
    songs: List<Song>,
    modifier: Modifier = Modifier,
) {
    // The mode starts as RANK and lives in remember, so it survives recomposition but is reset if
    // the composable leaves the composition.
    var mode by remember { mutableStateOf(DistributionMode.RANK) }

    // Keyed on both songs and mode, so bucketing reruns only when either changes, not on every
    // recomposition.
    val buckets = remember(songs, mode) {
        when (mode) {
            DistributionMode.RANK -> ScoreDistribution.rankBuckets(songs)
            DistributionMode.MEDAL -> ScoreDistribution.medalBuckets(songs)
        }
    }

    // maxOfOrNull yields null for an empty bucket list, which becomes 0. This means no buckets and
    // all-zero counts both lead to the empty message.
    val maxCount = remember(buckets) { buckets.maxOfOrNull { it.count } ?: 0 }
    val isAllEmpty = maxCount == 0

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimens.cornerRadiusLarge),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(Dimens.spacingLarge)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.score_distribution_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                SingleChoiceSegmentedButtonRow {
                    // The entries order sets both the button order and the itemShape index, so
                    // only the first and last buttons get the rounded outer corners.
                    DistributionMode.entries.forEachIndexed { index, entry ->
                        SegmentedButton(
                            selected = mode == entry,
                            onClick = { mode = entry },
                            shape = SegmentedButtonDefaults.itemShape(
                                index = index,
                                count = DistributionMode.entries.size,
                            ),
                        ) {
                            Text(
                                text = stringResource(
                                    when (entry) {
                                        DistributionMode.RANK -> R.string.distribution_mode_rank
                                        DistributionMode.MEDAL -> R.string.distribution_mode_medal
                                    }
                                )
                            )
                        }
                    }
                }
            }

            // Fixed vertical gap between the header row and the bars or empty message.
            Box(modifier = Modifier.height(Dimens.spacingMedium))

            if (isAllEmpty) {
                Text(
                    text = stringResource(R.string.distribution_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(Dimens.spacingLarge),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // originalIndex maps the reversed position back, so with 5 buckets the top row
                // (idx 0) is bucket 4. This ties a bar's color to its bucket, not to its screen
                // position.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Last bucket on top, first bucket at the bottom
                    buckets.reversed().forEachIndexed { idx, bucket ->
                        val originalIndex = buckets.size - 1 - idx
                        // The fraction is relative to the largest bucket, not to the total, so the
                        // biggest bar always fills the track: a count of 3 with a max of 12 gives
                        // 0.25.
                        val fraction = if (maxCount == 0) 0f else bucket.count.toFloat() / maxCount
                        DistributionBarRow(
                            bucket = bucket,
                            fraction = fraction,
                            color = barColor(originalIndex, buckets.size),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DistributionBarRow(
    bucket: DistributionBucket,
    fraction: Float,
    color: Color,
) {
    // The animation runs from the previous target to the new one when songs or mode change. On
    // first composition the bar starts directly at its target.
    val animatedFraction by animateFloatAsState(
        targetValue = fraction,
        label = "distributionBar",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(26.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 70dp label width makes every track start at the same x position. Longer labels
        // are cut with an ellipsis.
        Text(
            text = bucket.label,
            modifier = Modifier.width(70.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // The track takes whatever width is left between the label and the count column, and the
        // colored fill is drawn inside it.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(14.dp)
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = RoundedCornerShape(50),
                ),
        ) {
            // The fraction is clamped to 0..1 before it is used as the fill's share of the track
            // width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(animatedFraction.coerceIn(0f, 1f))
                    .height(14.dp)
                    .background(color = color, shape = RoundedCornerShape(50)),
            )
        }

        if (bucket.count > 0) {
            Text(
                text = bucket.count.toString(),
                modifier = Modifier
                    .width(32.dp)
                    .padding(start = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.End,
            )
        } else {
            // An empty 32dp spacer stands in for the missing count, so zero-count rows keep the
            // same track width as the others.
            Box(modifier = Modifier.width(32.dp))
        }
    }
}

// Color a bar by its bucket index: hue goes from 0.62 (first bucket) down to 0.13 (last bucket).
private fun barColor(index: Int, bucketCount: Int): Color {
    // With zero or one bucket there is no ratio to compute, so the first-bucket hue is used
    // directly (0.62 × 360 = 223.2°).
    if (bucketCount <= 1) return Color.hsv(223.2f, 0.7f, 0.88f)
    // The ratio runs from 0 for the first bucket to 1 for the last. With 5 buckets, index 2 gives
    // 0.5.
    val ratio = index.toFloat() / (bucketCount - 1)
    // Continuing that case, the hue is 0.62 − 0.5 × 0.49 = 0.375, or 135°. The last bucket reaches
    // 0.13, or 46.8°.
    val hue = 0.62f - ratio * 0.49f
    return Color.hsv(hue * 360f, 0.7f, 0.88f)
}

/** What the chart counts: ranks or medal tiers. */
private enum class DistributionMode { RANK, MEDAL }
