package com.velsavan.popscoreup

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.velsavan.popscoreup.engine.EAmuseClient
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Path
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PlayerSite

/**
 * The start command (see README): the stand-in site on a data file (-Dsite.data, default
 * stubs/site-data.tsv), MainActivity under Robolectric pointed at it, sign-in on the Sync screen,
 * a sync, then each destination's text printed and drawn to target/start-<destination>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Robolectric's native graphics set up their JNI class references (JniConstants) once,
        // on first use, through one shared JNIEnv slot: when two threads get there together, as
        // Coil's decoders do with the Dashboard's images, one runs the set-up on the other's JNIEnv
        // and the JVM aborts ("Class not found: java/nio/...") or waits for ever at its next
        // safepoint. This copy into a buffer does the set-up here, on the main thread, first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        // A relative path resolves against the working directory the test is started in.
        val site = PlayerSite(Path.of(System.getProperty("site.data", "stubs/site-data.tsv")))
        // start() has bound the port by now, so the URL set here already carries it.
        System.setProperty("popscoreup.base_url", site.start())
        try {
            ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
                val res = activity.resources
                compose.onNodeWithText(res.getString(R.string.nav_sync)).performClick()
                compose.onNodeWithText(res.getString(R.string.sync_login_action)).performClick()
                compose.waitForIdle()
                // Sign-in only works once the Sync screen's login action has put the WebView into
                // the window.
                Browser.signIn(site, Browser.findWebView(activity.window.decorView)!!)
                println("Signed in at ${EAmuseClient.BASE_URL}; syncing…")
                // Formatting with 0 and cutting before the "0" keeps only the fixed text ahead of
                // the count, which matches whatever count the sync reports. If the count came
                // first, the prefix would be empty and would match any node.
                val done = hasText(res.getString(R.string.sync_completed, 0).substringBefore("0"), substring = true)
                // 600_000 ms is ten minutes; on timeout waitUntil throws and the test fails.
                compose.waitUntil(600_000) { compose.onAllNodes(done).fetchSemanticsNodes().isNotEmpty() }

                for ((label, name) in listOf(R.string.nav_dashboard to "dashboard", R.string.nav_class to "class",
                        R.string.nav_sync to "sync", R.string.nav_settings to "settings")) {
                    compose.onNodeWithText(res.getString(label)).performClick()
                    compose.waitForIdle()
                    println("== ${res.getString(label)}")
                    // Each root (for example a dialog or popup) is printed in turn.
                    compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
                    val root = activity.window.decorView
                    // The window size comes from the w411dp-h891dp qualifier; a zero width or
                    // height would make createBitmap throw.
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    // The target directory must already exist, or outputStream() throws.
                    val file = File("target/start-$name.png")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("   (saved ${file.path})")
                }
            }
        } finally {
            // Stops the server even when the sync or a screen fails, so the port is released.
            site.stop()
        }
    }

    /**
     * Prints a node's text and editable text, skipping blank entries, then does the same for its
     * children, depth-first.
     */
    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        texts.filter { it.isNotBlank() }.forEach { println("   $it") }
        node.children.forEach { printTexts(it) }
    }
}
