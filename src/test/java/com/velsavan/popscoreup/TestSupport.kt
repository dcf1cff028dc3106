package com.velsavan.popscoreup

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.engine.CatalogStore
import com.velsavan.popscoreup.engine.DeepSyncStore
import com.velsavan.popscoreup.engine.DetailRetryStore
import com.velsavan.popscoreup.engine.EAmuseClient
import com.velsavan.popscoreup.engine.JacketCache
import com.velsavan.popscoreup.engine.RequestPacer
import com.velsavan.popscoreup.engine.SyncEngine
import com.velsavan.popscoreup.engine.SyncProgress
import com.velsavan.popscoreup.engine.SessionBridge
import com.velsavan.popscoreup.engine.SessionStore
import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.PlayerProfileSummary
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ProfileModePlays
import com.velsavan.popscoreup.model.ScoresSnapshot
import com.velsavan.popscoreup.model.Song
import com.velsavan.popscoreup.ui.AppViewModel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.PlayerSite

/**
 * A getter, so each use returns the application of the test that is running now rather than one
 * captured earlier.
 */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The stand-in site on a copy of the shipped data file, with the app pointed at it; the app's
 * process-wide singletons start fresh for each test, as in a new process.
 */
class SiteRule : ExternalResource() {
    lateinit var dataFile: Path
    lateinit var site: PlayerSite
        private set
    lateinit var baseUrl: String

    override fun before() {
        // Runs before anything opens the database, DataStore or WorkManager, so nothing left by an
        // earlier test in the same JVM carries over into this one.
        resetAppSingletons()
        // WorkManager's start-up provider does not run under Robolectric: start it as it would.
        WorkManager.initialize(appContext, Configuration.Builder().build())
        // The test works on a copy, so editData never changes stubs/site-data.tsv.
        // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
        dataFile = Files.createTempFile("site-data", ".tsv")
        Files.copy(Path.of("stubs/site-data.tsv"), dataFile, StandardCopyOption.REPLACE_EXISTING)
        site = PlayerSite(dataFile)
        baseUrl = site.start()
        // This property is what points the app at the site's address. after() clears it so no
        // later test inherits a dead port.
        System.setProperty("popscoreup.base_url", baseUrl)
    }

    override fun after() {
        site.stop()
        System.clearProperty("popscoreup.base_url")
        Files.deleteIfExists(dataFile)
        // Resets again so the next test class also starts without this test's database, cookies or
        // WorkManager.
        resetAppSingletons()
    }

    /** Signs in as LoginScreen leaves it: the cookie taken from the CookieManager into SessionStore. */
    fun signIn() {
        // The cookie must be in the CookieManager before the snapshot. Taken the other way round,
        // SessionStore would be left with no session cookie.
        Browser.signInCookie(site)
        SessionBridge.snapshotFromCookieManager()
    }

    fun editData(change: (String) -> String) {
        // Rewrites the whole file at the path the site was built on. Syncs run after the edit see
        // the new data, and SyncEngineTest relies on that.
        Files.writeString(dataFile, change(Files.readString(dataFile)))
    }
}

/** Drops the process-wide instances a new process would not have (database, DataStore, cookies). */
fun resetAppSingletons() {
    // These reflective names must match the app's own fields. A rename makes getDeclaredField
    // throw, and every test then fails in before().
    AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val delegate = Class.forName("com.velsavan.popscoreup.data.DataStoreKt").getDeclaredField("dataStore\$delegate")
        .apply { isAccessible = true }.get(null)
    // Clearing the delegate's cached instance makes the next access build a new DataStore, as a
    // new process would.
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    SessionStore.clear()
    // WorkManager.initialize throws if an instance already exists, so both static instances are
    // cleared before before() calls it again.
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Runs [block] off the main thread while this (main) thread keeps the main looper turning, as a
 * device's main thread would: the app hops to it for CookieManager.
 */
fun <T> offMain(timeoutMs: Long = 120_000, block: suspend () -> T): T {
    // The block runs on an IO thread, which leaves this thread free to pump the main looper.
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!result.isCompleted) {
        // Throws IllegalStateException when time runs out. The async job is not cancelled and may
        // keep running.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Runs whatever the block posted to the main thread. Without this, a block that waits on
        // the main thread would never finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // The job has already completed here, so await returns at once with the result or rethrows the
    // block's exception.
    return runBlocking { result.await() }
}

/**
 * A number is appended to this for each song. The distinct URLs are what tell songs apart, for
 * example in the class inputs.
 */
const val SAMPLE_DETAIL = "https://example.invalid/playdata/mu_detail.html?no="

/**
 * A small library as a sync leaves it: a current-pool song with detail counts, a legacy-pool song
 * with a failed chart, and a song whose pool is unknown.
 */
fun sampleSnapshot(): ScoresSnapshot {
    val aurora = Song(
        title = "Aurora Line", genre = "Trance Pop", artist = "Kei Mirai",
        light = 91000, normal = 98500, hyper = 0,
        lightMedal = "e", normalMedal = "b", lightRank = "a3", normalRank = "s",
        normalPlayCount = 12, normalClearCount = 10, normalFullComboCount = 3, normalPerfectCount = 0,
        normalHighlightCount = 2, normalCoolCount = 800, normalGreatCount = 120, normalGoodCount = 10,
        normalBadCount = 2, normalOptionSettings = listOf("HS 3.5", "MIRROR"),
        lightLevel = 12, normalLevel = 24, hyperLevel = 33,
        detailUrl = SAMPLE_DETAIL + "1", classPool = "new",
    )
    val bitter = Song(
        title = "Bitter Rain", genre = "Dark Rock", artist = "Oto Shiba",
        light = 0, normal = 72000, hyper = 45000, ex = 0,
        normalMedal = "f", normalRank = "a1", hyperMedal = "h", hyperRank = "c",
        lightLevel = 8, normalLevel = 20, hyperLevel = 35, exLevel = 44,
        detailUrl = SAMPLE_DETAIL + "2", classPool = "old",
    )
    // No classPool is given, which makes this the song with an unknown pool.
    val crystal = Song(
        title = "Crystal Gate", genre = "Chiptune", artist = "Ren Ito",
        light = 0, normal = 88000, hyper = 0,
        normalMedal = "k", normalRank = "a2",
        lightLevel = 5, normalLevel = 18, hyperLevel = 30,
        detailUrl = SAMPLE_DETAIL + "3",
    )
    val profile = PlaydataProfile(
        profile = PlayerProfileSummary(
            playerName = "Tester", pFriendId = "1234-5678", characterName = "Chara",
            popnClassValue = 12.34, modePlays = ProfileModePlays(100, 5, 3, 2),
            lastPlayedAt = "2026-12-01 20:00",
        ),
        recentCharts = listOf(
            ProfileChartEntry(1, "Aurora Line", "Trance Pop", aurora.detailUrl, normal = 98500, normalMedal = "b", normalRank = "s"),
        ),
    )
    // totalSongs matches the three songs in the list.
    return ScoresSnapshot(
        scrapedAt = "2026-12-01T20:30:00Z", source = "test", pagesScraped = 1, profile = profile,
        totalSongs = 3, songs = listOf(aurora, bitter, crystal),
    )
}

/** Saves [snapshot] as a finished sync would, before the app is launched. */
fun seed(snapshot: ScoresSnapshot = sampleSnapshot()) = runBlocking {
    // Goes through getInstance, the same database the app opens at launch.
    RoomScoreStore(appContext, AppDatabase.getInstance(appContext).snapshotDao()).saveSnapshot(snapshot)
}

fun str(id: Int, vararg args: Any): String = appContext.getString(id, *args)

/** Launches MainActivity the way Android does and waits for its first frame. */
fun ComposeTestRule.launchApp(intent: Intent? = null): ActivityScenario<MainActivity> {
    val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    waitForIdle()
    return scenario
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition] while the main looper keeps turning (the app hops to it for cookies). */
fun ComposeTestRule.waitTurning(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.clickText(text: String) {
    // Requiring a click action skips plain text carrying the same label. onNode still fails if
    // more than one clickable node matches.
    val button = hasText(text) and hasClickAction()
    waitUntil(10_000) { onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
    onNode(button).performClick()
    waitForIdle()
}

val ActivityScenario<MainActivity>.viewModel: AppViewModel
    get() {
        var vm: AppViewModel? = null
        // onActivity runs on the main thread and returns after the block, so vm is set on the next
        // line. The provider returns the activity's existing AppViewModel.
        onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }

/** A sync by the app's own engine with no pause between requests, for speed; [onStep] sees each step. */
fun fastSync(onStep: (SyncProgress) -> Unit = {}): List<SyncProgress> {
    val database = AppDatabase.getInstance(appContext)
    // intervalMs = 0 removes the pause between requests.
    val client = EAmuseClient(appContext, RequestPacer(intervalMs = 0))
    val engine = SyncEngine(
        client, RoomScoreStore(appContext, database.snapshotDao()), database.checkpointDao(), JacketCache(appContext, client),
        CatalogStore.create(appContext), DetailRetryStore.create(appContext), DeepSyncStore.create(appContext),
    )
    // toList collects every step, so the caller's last() is the sync's final state. offMain keeps
    // the main looper turning for the CookieManager hop.
    return offMain { engine.sync().onEach(onStep).toList() }
}
