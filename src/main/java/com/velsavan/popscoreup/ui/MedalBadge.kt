/*
 * Draws a round medal badge. The first character of the medal code picks a glyph shape and
 * gradient through medalVisual. MedalFormatting supplies a label, which is used only for the
 * spoken description. Codes that match no branch get a faint grey fill and a dash. The background
 * and border are always circles, and the shape only decides the white glyph in the centre, sized
 * as a fraction of size.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.model.MedalFormatting

// Picks the badge shape and gradient from the first character of the medal code.
private fun medalVisual(code: String?): MedalVisual? = when (code?.firstOrNull()) {
    'a' -> MedalVisual(
        MedalShape.STAR,
        listOf(Color(0xFFFFD64D), Color(0xFFFF7389), Color(0xFF73BFFF)),
    )
    'b' -> MedalVisual(MedalShape.STAR, listOf(Color(0xFFE39957), Color(0xFF9E6129)))
    'c' -> MedalVisual(MedalShape.STAR, listOf(Color(0xFFEBEBEB), Color(0xFF8C8C8C)))
    'd' -> MedalVisual(MedalShape.STAR, listOf(Color(0xFFFFDB59), Color(0xFFF29C12)))
    'e' -> MedalVisual(MedalShape.CIRCLE, listOf(Color(0xFFE39957), Color(0xFF9E6129)))
    'f' -> MedalVisual(MedalShape.CIRCLE, listOf(Color(0xFFEBEBEB), Color(0xFF8C8C8C)))
    'g' -> MedalVisual(MedalShape.CIRCLE, listOf(Color(0xFFFFDB59), Color(0xFFF29C12)))
    'h' -> MedalVisual(MedalShape.DIAMOND, listOf(Color(0xFFE39957), Color(0xFF9E6129)))
    'i' -> MedalVisual(MedalShape.DIAMOND, listOf(Color(0xFFEBEBEB), Color(0xFF8C8C8C)))
    'j' -> MedalVisual(MedalShape.DIAMOND, listOf(Color(0xFFFFDB59), Color(0xFFF29C12)))
    'k' -> MedalVisual(MedalShape.CIRCLE, listOf(Color(0xFFB799FA), Color(0xFF7A59D9)))
    'l' -> MedalVisual(MedalShape.CIRCLE, listOf(Color(0xFF73E0B8), Color(0xFF2E9E7A)))
    else -> null
}

/**
 * With the default 44.dp the star is about 22.9dp, the circle 17.6dp and the diamond's square
 * 14.08dp, since they use 0.52, 0.4 and 0.32 of size.
 */
@Composable
fun MedalBadge(
    medal: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    // Null for any code whose first character is not 'a' through 'l', which selects the grey
    // fallback and the dash below.
    val visual = medalVisual(medal)
    // The label is looked up apart from the visual, so the description and the drawing each depend
    // only on their own lookup.
    val label = MedalFormatting.medalLabel(medal)
    // stringResource is composable, so both strings are resolved here rather than inside the
    // non-composable semantics lambda.
    val description = label?.let { stringResource(R.string.medal_description, it) }
        ?: stringResource(R.string.medal_none_description)
    // The caller's modifier comes first, then size, so the background and the 1.dp border cover
    // exactly that square, drawn as a circle. The fallback brush repeats one colour because
    // linearGradient needs at least two colours.
    Box(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = description }
            .background(
                brush = visual?.let { Brush.linearGradient(it.colors) }
                    ?: Brush.linearGradient(
                        listOf(
                            Color.LightGray.copy(alpha = 0.25f),
                            Color.LightGray.copy(alpha = 0.25f),
                        ),
                    ),
                shape = CircleShape,
            )
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (visual == null) {
            // onSurfaceVariant is used instead of white so the dash shows on the pale grey fill.
            Text("–", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // This when is exhaustive over MedalShape, so a new shape needs a branch here as well
            // as an entry in medalVisual.
            when (visual.shape) {
                // Icons pass a null contentDescription because the enclosing Box already carries
                // the badge description.
                MedalShape.STAR -> Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(size * 0.52f),
                )
                MedalShape.CIRCLE -> Icon(
                    imageVector = Icons.Filled.Circle,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(size * 0.4f),
                )
                // The square is rotated 45 degrees, so its diagonal is about 1.41 times its side,
                // about 19.9dp at the default size.
                MedalShape.DIAMOND -> Box(
                    modifier = Modifier
                        .size(size * 0.32f)
                        .rotate(45f)
                        .background(Color.White),
                )
            }
        }
    }
}

private enum class MedalShape { STAR, CIRCLE, DIAMOND }

/**
 * colors is passed straight to Brush.linearGradient, so every list needs two or more entries.
 */
private data class MedalVisual(
    val shape: MedalShape,
    val colors: List<Color>,
)
