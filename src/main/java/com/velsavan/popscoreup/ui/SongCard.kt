/*
 * Draws a song as a clickable Material card in one of two layouts, picked by density. The regular
 * layout puts a full-width jacket banner above the title, artist, genre tag and a row of
 * difficulty pills. The compact layout puts a fixed-width jacket beside the text and pills. Both
 * layouts call DifficultyPill for LIGHT, NORMAL, HYPER and EX in that order. Each pill reads
 * score, level, medal and rank from the Song and picks its colors from whether that chart has any
 * data. No state is kept, so everything is recomputed from song on each composition.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.MedalFormatting
import com.velsavan.popscoreup.model.ScoreSemantics
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.ui.theme.colorEX
import com.velsavan.popscoreup.ui.theme.colorHyper
import com.velsavan.popscoreup.ui.theme.colorLight
import com.velsavan.popscoreup.ui.theme.colorNormal

/**
 * The caller's modifier comes first, then full width and small padding. Card adds its shape and
 * background after this chain, so the padding shows as a gap outside the visible card surface.
 */
@Composable
fun SongCard(
    song: Song,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    density: DashboardCardDensity = DashboardCardDensity.REGULAR
) {
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(Dimens.spacingSmall),
        shape = RoundedCornerShape(Dimens.cornerRadiusMedium),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Only COMPACT switches to the compact layout. REGULAR, the default, and any other density
        // value take the regular layout below.
        if (density == DashboardCardDensity.COMPACT) {
            CompactSongCardContent(song)
        } else {
        // The regular layout stacks the banner box over a padded text block. Both the banner and
        // the compact jacket use the same fixed aspect ratio, so cards with and without art stay
        // the same height.
        Column(
            modifier = Modifier
        ) {
            // Wide jacket banner
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4.206897f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart
            ) {
                // With a null jacketUrl, a centered note glyph is drawn on the surfaceVariant
                // background. The box keeps its size either way.
                if (song.jacketUrl != null) {
                    // FillBounds stretches the image to the box's ratio without cropping, so art
                    // with a different ratio is distorted rather than cut. The content description
                    // formats the song title into a string resource.
                    AsyncImage(
                        model = song.jacketUrl,
                        contentDescription = stringResource(R.string.song_jacket_art, song.title),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                } else {
                    Text(
                        text = "♪",
                        style = MaterialTheme.typography.headlineLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                
            }
            
            Column(modifier = Modifier.padding(Dimens.spacingSmall)) {
                // The title wraps to at most two lines, then ellipsizes. The tight 12.sp line
                // height keeps two lines of labelMedium compact.
                Text(
                    text = song.title,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                
                // The artist is limited to one ellipsized line at 8.sp, overriding the labelSmall
                // size.
                Text(
                    text = song.artist,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 8.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                
                // Genre tag
                Text(
                    text = song.genre,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = 7.sp,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                )

                // Each pill gets weight 1f, so the four pills split the row width equally after
                // the 2dp gaps. BIG has no pill.
                Row(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    DifficultyPill(song, ChartDifficulty.LIGHT, Modifier.weight(1f))
                    DifficultyPill(song, ChartDifficulty.NORMAL, Modifier.weight(1f))
                    DifficultyPill(song, ChartDifficulty.HYPER, Modifier.weight(1f))
                    DifficultyPill(song, ChartDifficulty.EX, Modifier.weight(1f))
                }
            }
        }
        }
    }
}

/**
 * The jacket is fixed at 132dp wide, and its height comes from the shared ratio. The text column
 * takes the rest of the row.
 */
@Composable
private fun CompactSongCardContent(song: Song) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Dimens.spacingSmall),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping comes before background, so the rounded corners apply to both the background
        // and the loaded image.
        Box(
            modifier = Modifier
                .width(132.dp)
                .aspectRatio(4.206897f)
                .clip(RoundedCornerShape(Dimens.cornerRadiusSmall))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            if (song.jacketUrl != null) {
                AsyncImage(
                    model = song.jacketUrl,
                    contentDescription = stringResource(R.string.song_jacket_art, song.title),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            } else {
                Text(
                    text = "♪",
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }

        // weight(1f) gives this column all the width left after the jacket and spacing, so long
        // titles ellipsize instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = song.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Text(
                text = song.artist,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Same four pills as the regular layout, with 3dp gaps and a larger top padding.
            Row(
                modifier = Modifier
                    .padding(top = Dimens.spacingSmall)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                DifficultyPill(song, ChartDifficulty.LIGHT, Modifier.weight(1f))
                DifficultyPill(song, ChartDifficulty.NORMAL, Modifier.weight(1f))
                DifficultyPill(song, ChartDifficulty.HYPER, Modifier.weight(1f))
                DifficultyPill(song, ChartDifficulty.EX, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Builds a small colored column for one chart: a difficulty/level label, an optional medal or rank
 * line, and the score. The modifier supplied by the caller carries the row weight.
 */
@Composable
private fun DifficultyPill(song: Song, difficulty: ChartDifficulty, modifier: Modifier = Modifier) {
    val score = song.score(difficulty)
    val level = getLevel(song, difficulty)
    val medal = song.medal(difficulty)
    val rank = song.rank(difficulty)

    // Whether a score counts as played is decided by ScoreSemantics alone. The same flag drives
    // both the score text and its color below.
    val played = ScoreSemantics.isPlayed(score)
    val cleared = MedalFormatting.isChartCleared(song, difficulty)
    val failed = MedalFormatting.isChartFailed(song, difficulty)
    // A chart counts as having data if it was played, cleared or failed, or has a known level. For
    // example, an unplayed chart with level 5 still gets its difficulty tint. A chart with no
    // level and no score falls back to neutral surfaceVariant colors.
    val hasData = played || cleared || failed || level != null

    val backgroundColor =
        if (hasData) {
            // Tint is the difficulty color at 20% alpha. The else branch is needed because
            // ChartDifficulty has other values such as BIG, but the callers here only pass these
            // four.
            when (difficulty) {
                ChartDifficulty.LIGHT -> colorLight.copy(alpha = 0.2f)
                ChartDifficulty.NORMAL -> colorNormal.copy(alpha = 0.2f)
                ChartDifficulty.HYPER -> colorHyper.copy(alpha = 0.2f)
                ChartDifficulty.EX -> colorEX.copy(alpha = 0.2f)
                else -> Color.Transparent
            }
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }

    val textColor =
        if (hasData) {
            // Text takes the full-strength difficulty color, matching the 20% tint behind it.
            when (difficulty) {
                ChartDifficulty.LIGHT -> colorLight
                ChartDifficulty.NORMAL -> colorNormal
                ChartDifficulty.HYPER -> colorHyper
                ChartDifficulty.EX -> colorEX
                else -> MaterialTheme.colorScheme.onSurface
            }
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }

    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(2.dp))
                .background(backgroundColor)
                .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(2.dp))
                .padding(vertical = 1.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label uses the enum name's first letter plus the level, or "--" when the level is
        // null. For example, NORMAL with normalLevel 7 gives "[N 7]", and with a null level gives
        // "[N --]".
        Text(
            text = "[" + difficulty.name.take(1) + " " + (level ?: "--") + "]",
            fontSize = 5.sp,
            fontWeight = FontWeight.ExtraBold,
            color = textColor
        )

        // This line appears only when a medal exists. It then shows the rank if present, otherwise
        // the medal, uppercased. A rank with no medal is not shown.
        if (medal != null) {
            Text(
                text = (rank ?: medal).uppercase(),
                fontSize = 5.sp,
                fontWeight = FontWeight.Bold,
                color = textColor
            )
        }

        // Unplayed charts show a middle dot instead of a number, drawn in the muted color so it
        // stays distinct from real scores.
        val displayScore = if (played) score.toString() else "·"
            Text(
                text = displayScore,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold,
                color = if (played) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
}

/**
 * Maps a difficulty to the matching level field of the song. The when has no else, so a new
 * ChartDifficulty value forces a branch here.
 */
private fun getLevel(
    song: Song,
    diff: ChartDifficulty
): Int? {
    return when (diff) {
        ChartDifficulty.LIGHT -> song.lightLevel
        ChartDifficulty.NORMAL -> song.normalLevel
        ChartDifficulty.HYPER -> song.hyperLevel
        ChartDifficulty.EX -> song.exLevel
        // BIG has no level field here and returns null, which would make a pill show "--".
        ChartDifficulty.BIG -> null
    }
}
