/*
 * Builds the app's object graph on each create (one Room database, a score store, the e-amusement
 * client, a jacket cache and a sync engine) and hands it to AppViewModel through a factory, then
 * shows the Compose UI on that view model. A sync request arrives as an intent with
 * ACTION_SYNC_NOW, either at create time or through onNewIntent, and both paths end in
 * viewModel.startSync. Each resume is passed on to the view model, so any work tied to returning
 * to the screen belongs there, not here.
 */
package com.velsavan.popscoreup

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import coil3.SingletonImageLoader
import com.velsavan.popscoreup.data.AppDatabase
import com.velsavan.popscoreup.data.RoomScoreStore
import com.velsavan.popscoreup.data.SettingsStore
import com.velsavan.popscoreup.engine.CatalogStore
import com.velsavan.popscoreup.engine.DeepSyncStore
import com.velsavan.popscoreup.engine.DetailRetryStore
import com.velsavan.popscoreup.engine.EAmuseClient
import com.velsavan.popscoreup.engine.JacketCache
import com.velsavan.popscoreup.engine.SyncEngine
import com.velsavan.popscoreup.engine.SyncHostImpl
import com.velsavan.popscoreup.engine.SyncNotifications
import com.velsavan.popscoreup.engine.WidgetSnapshotWriter
import com.velsavan.popscoreup.ui.AppViewModel
import com.velsavan.popscoreup.ui.AppViewModelFactory
import com.velsavan.popscoreup.ui.CoilConfig
import com.velsavan.popscoreup.ui.PopScoreUpApp
import com.velsavan.popscoreup.ui.theme.PopScoreUpTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent. onNewIntent and onResume read it, so they rely on
     * onCreate having run first.
     */
    private lateinit var viewModel: AppViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything built here gets applicationContext, so none of it can hold the activity
        // through that context across recreation.
        val database = AppDatabase.getInstance(applicationContext)
        val scoreStore = RoomScoreStore(applicationContext, database.snapshotDao())
        val client = EAmuseClient(applicationContext)
        val jacketCache = JacketCache(applicationContext, client)
        // The engine and the factory each call database.checkpointDao(). AppDatabase_Impl builds
        // that DAO once, lazily, so both share the same object.
        val syncEngine = SyncEngine(
            client = client,
            scoreStore = scoreStore,
            checkpointDao = database.checkpointDao(),
            jacketCache = jacketCache,
            catalogStore = CatalogStore.create(applicationContext),
            detailRetryStore = DetailRetryStore.create(applicationContext),
            deepSyncStore = DeepSyncStore.create(applicationContext),
        )
        val factory = AppViewModelFactory(
            scoreStore = scoreStore,
            syncEngine = syncEngine,
            syncHost = SyncHostImpl(applicationContext),
            checkpointDao = database.checkpointDao(),
            settingsStore = SettingsStore(applicationContext),
        )
        // ViewModelProvider calls the factory only when this activity's store holds no
        // AppViewModel yet. Across recreations the view model keeps the store and engine passed in
        // on its first creation.
        viewModel = ViewModelProvider(this, factory)[AppViewModel::class.java]

        // setSafe does not overwrite an image loader that is already set, so later creates leave
        // the first one in place.
        SingletonImageLoader.setSafe { CoilConfig.getImageLoader(applicationContext) }
        SyncNotifications.createChannel(applicationContext)
        // Runs in lifecycleScope, so the coroutine is cancelled when this activity is destroyed.
        lifecycleScope.launch { WidgetSnapshotWriter.attach(applicationContext, scoreStore, jacketCache) }

        setContent {
            PopScoreUpTheme {
                PopScoreUpApp(viewModel)
            }
        }
        // Opened by the sync-now shortcut: start a sync, but not again when recreated.
        if (savedInstanceState == null && intent?.action == ACTION_SYNC_NOW) viewModel.startSync()
    }

    /**
     * Reached when a shortcut intent is delivered to the running instance. Nothing is restored on
     * this path, so every such intent starts a sync.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == ACTION_SYNC_NOW) viewModel.startSync()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onActivityResume()
    }

    companion object {
        /** The intent action of res/xml/shortcuts.xml. */
        const val ACTION_SYNC_NOW = "com.velsavan.popscoreup.action.SYNC_NOW"
    }
}
