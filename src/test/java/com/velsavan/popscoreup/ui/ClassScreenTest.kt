/*
 * Seeds the sample library, opens the class screen and checks the estimate, the reported class,
 * their difference, the unknown-pool count and each pool's best chart. SiteRule is the outer rule,
 * so it is set up before the compose rule and torn down after it.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.SiteRule
import com.velsavan.popscoreup.appContext
import com.velsavan.popscoreup.clickText
import com.velsavan.popscoreup.launchApp
import com.velsavan.popscoreup.seed
import com.velsavan.popscoreup.str
import com.velsavan.popscoreup.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 5: the class estimate of the sample library (its empty state is in MainActivityTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ClassScreenTest {
    private val site = SiteRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(site).around(compose)

    @Test
    fun showsProjectionReportedClassPoolsAndTheUnknownPoolNotice() {
        seed()
        compose.launchApp()
        // Waiting for the player name makes sure the dashboard has loaded before the test
        // navigates away.
        compose.waitForText("Tester")
        compose.clickText(str(R.string.nav_class))
        // Best chart per song: Aurora Line NORMAL 57.87 (current), Bitter Rain NORMAL 33.85
        // (legacy); (5787 + 3385) / 60 / 100 = 1.52. Crystal Gate has no pool.
        compose.waitForText("1.52")
        // -10.82 is the estimate 1.52 minus the reported 12.34. The plural is formatted for a
        // count of one, which is Crystal Gate.
        for (text in listOf(
            str(R.string.class_konami_value, 12.34), "-10.82",
            appContext.resources.getQuantityString(R.plurals.class_unknown_pool_count, 1, 1),
            str(R.string.class_current_pool), str(R.string.class_legacy_pool),
            "Aurora Line", "57.87", "Bitter Rain", "33.85",
        )) compose.onNodeWithText(text).assertExists()
    }
}
