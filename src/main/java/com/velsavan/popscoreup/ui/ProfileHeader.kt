/*
 * Renders a profile summary panel from a PlaydataProfile and DashboardStats: a portrait with name
 * and friend ID, a class emblem with its value, four counters and, when there are any recent
 * charts, a horizontal strip of mini cards. ProfileHeader indexes the song catalogue by
 * SnapshotDiff.canonicalKey of each song's detail URL. Each recent chart entry is then looked up
 * with the same key, so MiniChartCard receives the matching Song, or null. StatItem and
 * MiniChartCard are private, stateless helpers. MiniChartCard gets its score text from
 * ProfileChartSummary.best and MedalFormatting.rankLabel.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.engine.SnapshotDiff
import com.velsavan.popscoreup.model.DashboardStats
import com.velsavan.popscoreup.model.MedalFormatting
import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ProfileChartSummary
import com.velsavan.popscoreup.model.Song
import java.util.Locale

/**
 * Profile summary: portrait, name, POP-N class emblem plus its numeric value, key counters and a
 * "recent activity" row of mini jacket cards.
 */
@Composable
fun ProfileHeader(
    profile: PlaydataProfile,
    stats: DashboardStats,
    modifier: Modifier = Modifier,
    songs: List<Song> = emptyList(),
) {
    // Index the catalogue by stable key so each mini card can pick up its jacket.
    val songsByKey = remember(songs) { songs.associateBy { SnapshotDiff.canonicalKey(it.detailUrl) } }
    // The lookup map above is keyed on songs, so it is rebuilt only when a different song list is
    // passed in, not on every recomposition. If two songs share a canonical key, associateBy keeps
    // the later one.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(Dimens.spacingLarge),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The pass image is preferred and the character image is the fallback. If both are
            // null the image has no model, and the 64dp circle keeps only its surface background.
            AsyncImage(
                model = profile.profile.passImageUrl ?: profile.profile.characterImageUrl,
                contentDescription = stringResource(R.string.profile_character_portrait),
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(Dimens.spacingMedium))
            Column {
                Text(
                    text = profile.profile.playerName ?: stringResource(R.string.profile_unknown_player),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // A null friend ID is passed to the format string as an empty string, so the label
                // still renders, just with no ID after it.
                Text(
                    text = stringResource(R.string.profile_friend_id, profile.profile.pFriendId ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Because a child has a weight, the row takes the full available width, and this
            // spacer absorbs the slack so the class column sits at the right edge.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                AsyncImage(
                    model = profile.profile.popnClassImageUrl,
                    contentDescription = stringResource(R.string.profile_class_emblem),
                    modifier = Modifier.size(32.dp),
                )
                // A null class value shows as "0.00". The default locale decides the decimal
                // separator, so 43.567 becomes "43.57", or "43,57" in a comma-decimal locale.
                Text(
                    text = String.format(Locale.getDefault(), "%.2f", profile.profile.popnClassValue ?: 0.0),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.height(Dimens.spacingMedium))
        // SpaceBetween puts the first counter at the left edge and the last at the right edge, and
        // spreads the middle two evenly between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            StatItem(stringResource(R.string.profile_total), stats.totalSongs.toString())
            StatItem(stringResource(R.string.profile_played), stats.playedSongs.toString())
            StatItem(stringResource(R.string.profile_cleared), stats.clearedCharts.toString())
            StatItem(stringResource(R.string.profile_failed), stats.failedCharts.toString())
        }
        // The heading and the strip are omitted together when there are no recent charts, so no
        // empty row or dangling title appears.
        if (profile.recentCharts.isNotEmpty()) {
            Spacer(Modifier.height(Dimens.spacingMedium))
            Text(
                text = stringResource(R.string.profile_recent_activity),
                style = MaterialTheme.typography.labelLarge,
            )
            LazyRow(
                modifier = Modifier.padding(top = Dimens.spacingSmall),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
            ) {
                // The key is built with the same canonicalKey function as the catalogue map, so
                // lookups line up. An entry with no matching song gets null and falls back to the
                // neutral card.
                items(profile.recentCharts) { chart ->
                    MiniChartCard(
                        entry = chart,
                        song = songsByKey[SnapshotDiff.canonicalKey(chart.detailUrl)],
                    )
                }
            }
        }
    }
}

@Composable
private fun StatItem(label: String, value: String) {
    // The value is drawn above its label, centred, so the four counters read as figures with
    // captions.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * An 80dp card showing the chart's jacket where available, otherwise a neutral surface background,
 * with the chart title and either the best score or an "unplayed" label.
 */
@Composable
private fun MiniChartCard(entry: ProfileChartEntry, song: Song?) {
    // A null result means the chart has no best play, which selects the "unplayed" text further
    // down.
    val best = ProfileChartSummary.best(entry)
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(Dimens.cornerRadiusSmall))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(Dimens.cornerRadiusSmall),
            ),
    ) {
        // The jacket is drawn only when a song was found and it has a jacket URL. Otherwise the
        // card keeps its surfaceVariant background.
        if (song?.jacketUrl != null) {
            AsyncImage(
                model = song.jacketUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Readability scrim: darker over a jacket, lighter over the neutral fallback.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = if (song?.jacketUrl != null) 0.45f else 0.15f)),
        )
        // The column fills the card minus 4dp padding, and SpaceBetween pins the title to the top
        // and the score line to the bottom.
        Column(
            modifier = Modifier.matchParentSize().padding(4.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // At 8sp with a 10sp line height, three lines fit in the 80dp square. Longer titles
            // are cut with an ellipsis.
            Text(
                text = entry.title,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                textAlign = TextAlign.Center,
                lineHeight = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            if (best != null) {
                // Score, followed by the rank label when there is one.
                val scoreLine = buildString {
                    // The score is appended through its string form. A score of 98000 alone gives
                    // "98000".
                    append(best.score)
                    // When rankLabel returns a label L, the line becomes "98000  L" with two
                    // spaces between them. A null label leaves the score alone.
                    MedalFormatting.rankLabel(best.rank)?.let { append("  ").append(it) }
                }
                Text(
                    text = scoreLine,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    maxLines = 1,
                )
            } else {
                // The unplayed text uses white at 70% alpha, so it reads as dimmer than a real
                // score.
                Text(
                    text = stringResource(R.string.profile_recent_unplayed),
                    fontSize = 8.sp,
                    color = Color.White.copy(alpha = 0.7f),
                    maxLines = 1,
                )
            }
        }
    }
}
