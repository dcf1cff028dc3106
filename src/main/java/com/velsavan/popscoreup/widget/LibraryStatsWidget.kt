/*
 * Renders a Glance home-screen widget that summarises a player's library: name, class value,
 * portrait and song and chart counts. provideGlance reads one snapshot from WidgetSnapshotStore
 * before composing, then passes it with the widget's measured size to WidgetContent. WidgetContent
 * picks a hint, a syncing view, or a small, medium or large layout, and all three layouts draw
 * from the shared PortraitImage, StatItem and SyncButton helpers. The whole widget area opens
 * MainActivity on tap, while the SYNC box carries its own SyncNowAction callback.
 */
package com.velsavan.popscoreup.widget

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.velsavan.popscoreup.MainActivity
import com.velsavan.popscoreup.data.WidgetLibrarySnapshot
import com.velsavan.popscoreup.data.WidgetSnapshotStore
import kotlinx.coroutines.flow.first

class LibraryStatsWidget : GlanceAppWidget() {

    /**
     * Exact mode composes content for each widget instance's actual size, so LocalSize below
     * reports real dimensions that drive the 200 dp layout thresholds.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snapshotStore = WidgetSnapshotStore(context)
        // first() takes only the store's current value and stops collecting, and the snapshot is
        // captured before provideContent, so the content never reacts to later emissions; new data
        // appears only when provideGlance runs again.
        val snapshot = snapshotStore.snapshot.first()

        provideContent {
            val size = LocalSize.current
            // The Glance context is used to build the explicit Intent for MainActivity.
            val containerContext = LocalContext.current
            GlanceTheme {
                // The clickable full-size Box makes any tap outside the SYNC box launch
                // MainActivity.
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .clickable(actionStartActivity(Intent(containerContext, MainActivity::class.java)))
                ) {
                    WidgetContent(snapshot = snapshot, size = size)
                }
            }
        }
    }

    /**
     * Chooses what to show. A null snapshot shows a hint, a running sync overrides every size, and
     * otherwise size decides: 250x250 dp gives LargeLayout, 250x150 gives MediumLayout, and
     * 150x250 gives SmallLayout because height alone never upgrades the layout.
     */
    @Composable
    private fun WidgetContent(
        snapshot: WidgetLibrarySnapshot?,
        size: androidx.compose.ui.unit.DpSize
    ) {
        // ARGB literals with a 0xFF alpha, so both colours are fully opaque.
        val accentYellow = Color(0xFFFFE600)
        val colorBlack = Color(0xFF242424)
        val colorWhite = Color.White

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(colorBlack)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null snapshot means nothing has been stored yet, so no stats can be drawn.
            if (snapshot == null) {
                Text(
                    "No data. Sync in app.",
                    style = TextStyle(color = ColorProvider(accentYellow), fontSize = 12.sp)
                )
            } else if (snapshot.isSyncInProgress) {
                // Checked before size, so every widget size shows the same syncing view while
                // isSyncInProgress is true.
                SyncingLayout(snapshot, accentYellow, colorWhite)
            } else {
                // Determine layout based on size
                val isWide = size.width > 200.dp
                // Both comparisons are strict, so a side of exactly 200 dp counts as neither wide
                // nor tall.
                val isTall = size.height > 200.dp

                when {
                    isWide && isTall -> LargeLayout(snapshot, accentYellow, colorWhite)
                    isWide -> MediumLayout(snapshot, accentYellow, colorWhite)
                    else -> SmallLayout(snapshot, accentYellow, colorWhite)
                }
            }
        }
    }

    /**
     * Shows the sync heading above the current phase text. A null syncPhase falls back to "In
     * progress".
     */
    @Composable
    private fun SyncingLayout(snapshot: WidgetLibrarySnapshot, accentYellow: Color, colorWhite: Color) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Syncing Scores...",
                style = TextStyle(color = ColorProvider(colorWhite), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            )
            Spacer(GlanceModifier.size(4.dp))
            Text(
                snapshot.syncPhase ?: "In progress",
                style = TextStyle(color = ColorProvider(accentYellow), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            )
        }
    }

    /**
     * The smallest layout: the portrait and name row, then only the Played and Cleared counts. It
     * has no SYNC box, so any tap opens the app.
     */
    @Composable
    private fun SmallLayout(snapshot: WidgetLibrarySnapshot, accentYellow: Color, colorWhite: Color) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PortraitImage(snapshot.characterImagePath, 32.dp)
            Spacer(GlanceModifier.width(8.dp))
            Column {
                Text(
                    snapshot.playerName ?: "Player",
                    style = TextStyle(color = ColorProvider(colorWhite), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                )
                // Formats to two decimals in the default locale, so the decimal separator follows
                // the device: 41.5 shows as "41.50", and a null class value shows as "0.00".
                Text(
                    String.format("%.2f", snapshot.popnClassValue ?: 0.0),
                    style = TextStyle(color = ColorProvider(accentYellow), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                )
            }
        }
        // This Spacer and the following Row are emitted into WidgetContent's Column, so they stack
        // below the header row rather than beside it.
        Spacer(GlanceModifier.size(8.dp))
        Row(horizontalAlignment = Alignment.CenterHorizontally) {
            StatItem("Played", snapshot.playedSongs.toString(), ColorProvider(accentYellow))
            Spacer(GlanceModifier.width(8.dp))
            StatItem("Cleared", snapshot.clearedCharts.toString(), ColorProvider(accentYellow))
        }
    }

    /**
     * A single horizontal row. The info block and the stats block each take defaultWeight and
     * split the leftover width evenly, while the SYNC box keeps its natural width at the right
     * end.
     */
    @Composable
    private fun MediumLayout(snapshot: WidgetLibrarySnapshot, accentYellow: Color, colorWhite: Color) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Portrait + Basic Info
            Row(modifier = GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                PortraitImage(snapshot.characterImagePath, 32.dp)
                Spacer(GlanceModifier.width(8.dp))
                Column {
                    Text(
                        snapshot.playerName ?: "Player",
                        style = TextStyle(color = ColorProvider(colorWhite), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    )
                    Text(
                        String.format("%.2f", snapshot.popnClassValue ?: 0.0),
                        style = TextStyle(color = ColorProvider(accentYellow), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    )
                }
            }

            // Stats
            Spacer(GlanceModifier.width(8.dp))
            // Adds Failed to the two counts the small layout shows, with tighter 6 dp gaps to fit
            // three items into half the remaining width.
            Row(modifier = GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                 StatItem("Played", snapshot.playedSongs.toString(), ColorProvider(accentYellow))
                 Spacer(GlanceModifier.width(6.dp))
                 StatItem("Cleared", snapshot.clearedCharts.toString(), ColorProvider(accentYellow))
                 Spacer(GlanceModifier.width(6.dp))
                 StatItem("Failed", snapshot.failedCharts.toString(), ColorProvider(accentYellow))
            }

            // Sync blob
            Spacer(GlanceModifier.width(8.dp))
            SyncButton(accentYellow)
        }
    }

    /**
     * The largest layout stacks three parts: a header with a 48 dp portrait, a two-by-two grid of
     * counts, and a footer with the sync time and the SYNC box.
     */
    @Composable
    private fun LargeLayout(snapshot: WidgetLibrarySnapshot, accentYellow: Color, colorWhite: Color) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PortraitImage(snapshot.characterImagePath, 48.dp)
                Spacer(GlanceModifier.width(12.dp))
                Column {
                    Text(
                        snapshot.playerName ?: "Player",
                        style = TextStyle(color = ColorProvider(colorWhite), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    )
                    Text(
                        "Class: ${String.format("%.2f", snapshot.popnClassValue ?: 0.0)}",
                        style = TextStyle(color = ColorProvider(accentYellow), fontSize = 14.sp)
                    )
                }
            }

            Spacer(GlanceModifier.size(16.dp))

            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The two weighted columns share the row width equally. Played and Cleared sit on
                // the left, Failed and Total on the right.
                Column(modifier = GlanceModifier.defaultWeight()) {
                    StatItem("Played", snapshot.playedSongs.toString(), ColorProvider(accentYellow))
                    Spacer(GlanceModifier.size(8.dp))
                    StatItem("Cleared", snapshot.clearedCharts.toString(), ColorProvider(accentYellow))
                }
                Column(modifier = GlanceModifier.defaultWeight()) {
                    StatItem("Failed", snapshot.failedCharts.toString(), ColorProvider(accentYellow))
                    Spacer(GlanceModifier.size(8.dp))
                    StatItem("Total", snapshot.totalSongs.toString(), ColorProvider(accentYellow))
                }
            }

            Spacer(GlanceModifier.size(12.dp))

            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // take(10) keeps at most the first ten characters of scrapedAt, and a shorter
                // string is shown whole. The weight pushes the SYNC box to the right edge.
                Text(
                    "Last synced: ${snapshot.scrapedAt.take(10)}",
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(color = ColorProvider(Color.Gray), fontSize = 10.sp)
                )
                SyncButton(accentYellow)
            }
        }
    }

    /**
     * Loads the portrait from a stored path or URI string. remember(path) keeps the decoded bitmap
     * across recompositions and decodes again only when the path changes; a null path or a failed
     * decode falls back to a grey square.
     */
    @Composable
    private fun PortraitImage(path: String?, size: Dp) {
        val bitmap = if (path != null) {
            remember(path) {
                val uri = android.net.Uri.parse(path)
                val filePath = uri.path
                // runCatching turns any exception thrown while decoding into null, so a bad file
                // shows the placeholder instead of failing the widget.
                runCatching { BitmapFactory.decodeFile(filePath) }.getOrNull()
            }
        } else {
            null
        }
        if (bitmap != null) {
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = "Character portrait",
                modifier = GlanceModifier.size(size)
            )
        } else {
            // The placeholder uses the same size as the image, so the text beside it stays in
            // place whether or not a portrait exists.
            Spacer(
                modifier = GlanceModifier
                    .size(size)
                    .background(Color.Gray)
            )
        }
    }

    /**
     * A label over its value, centred. The value colour is passed in, while the label is always
     * white.
     */
    @Composable
    private fun StatItem(label: String, value: String, valueColor: ColorProvider) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                label,
                style = TextStyle(color = ColorProvider(Color.White), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            )
            // The value is drawn at 8 sp, smaller than its 12 sp label.
            Text(
                value,
                style = TextStyle(color = valueColor, fontSize = 8.sp)
            )
        }
    }

    /**
     * The yellow SYNC box runs SyncNowAction through actionRunCallback with empty parameters
     * instead of opening the app. It appears only in the medium and large layouts.
     */
    @Composable
    private fun SyncButton(accentYellow: Color) {
        Box(
            modifier = GlanceModifier
                .background(accentYellow)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .clickable(actionRunCallback<SyncNowAction>(actionParametersOf())),
            contentAlignment = Alignment.Center
        ) {
            Text("SYNC", style = TextStyle(color = ColorProvider(Color.Black), fontSize = 10.sp, fontWeight = FontWeight.Bold))
        }
    }
}
