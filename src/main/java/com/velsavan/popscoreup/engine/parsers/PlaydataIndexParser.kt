/*
 * Turns the HTML of the playdata index page into a PlaydataProfile made of a summary read from the
 * .st_box list and up to two chart tables. parse reads most summary fields with CSS selectors over
 * the whole document and resolves image and link URLs against the page origin through
 * ParserSupport. It then hands each ul.st_tbl_r list to parseChartTable. isLoggedIn reuses parse
 * and treats a non-blank player name as the sign of a logged-in page. The object keeps no state
 * between calls.
 */
package com.velsavan.popscoreup.engine.parsers

import android.util.Log
import com.velsavan.popscoreup.engine.EAmuseClient
import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.PlayerProfileSummary
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ProfileModePlays
import com.velsavan.popscoreup.model.ProfileSetting
import java.net.MalformedURLException
import java.net.URL
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object PlaydataIndexParser {

    @Throws(MalformedURLException::class)
    fun parse(html: String, baseURL: URL): PlaydataProfile {
        val doc = Jsoup.parse(html, baseURL.toString())
        // Relative src and href values below are resolved against this origin rather than against
        // the full page URL.
        val origin = ParserSupport.origin(baseURL)

        // Name, friend id, last-played time and the extra lamp are read by position in this list,
        // while the mode-plays and settings items are found by the class they contain, so they may
        // sit at any position.
        val stBoxLis = doc.select(".st_box > ul > li")
        val normalLi = stBoxLis.firstOrNull { it.select(".m_normal").isNotEmpty() }
        val settingLi = stBoxLis.firstOrNull { it.select(".setting").isNotEmpty() }

        val summary = PlayerProfileSummary(
            playerName = selectText(doc, ".st_box > ul > li:nth-child(1) > div"),
            pFriendId = selectText(doc, ".st_box > ul > li:nth-child(2) > div"),
            characterName = selectText(doc, "#chara"),
            characterImageUrl = ParserSupport.resolveOrNil(
                doc.select("#chara img").firstOrNull()?.attr("src"), origin
            ),
            passImageUrl = parsePassImageURL(
                doc.select(".fpass_img").firstOrNull()?.attr("style"), origin
            ),
            popnClassValue = parseNumber(
                doc.select("#popnclass").firstOrNull()?.let { ParserSupport.textContent(it) }
            ),
            popnClassImageUrl = ParserSupport.resolveOrNil(
                doc.select("#popnclass img").firstOrNull()?.attr("src"), origin
            ),
            extraLampImageUrl = ParserSupport.resolveOrNil(
                if (stBoxLis.size > 4) stBoxLis[4].select("img").firstOrNull()?.attr("src") else null,
                origin
            ),
            modePlays = normalLi?.let { li ->
                ProfileModePlays(
                    normal = adjacentCount(li, ".m_normal"),
                    extra = adjacentCount(li, ".m_extra"),
                    time10 = adjacentCount(li, ".m_time10"),
                    time16 = adjacentCount(li, ".m_time16")
                )
            },
            settings = settingLi?.let { li ->
                li.select(".setting dl").map { dl ->
                    val modeImageSrc = dl.select("dt img").firstOrNull()?.attr("src") ?: ""
                    val ddElement = dl.select("dd").firstOrNull()
                    val optionImg = ddElement?.select("img")?.firstOrNull()?.attr("src") ?: ""
                    // The value is the option image's file name with ".png" removed, for example
                    // "img/opt/a.png" gives "a". Without an image, the trimmed dd text is used
                    // instead. An empty result becomes null in both cases.
                    val optionName = if (optionImg.isNotEmpty()) {
                        optionImg.split("/").lastOrNull()?.replace(".png", "").orEmpty()
                            .takeIf { it.isNotEmpty() }
                    } else {
                        ddElement?.let { ParserSupport.textContent(it) }?.trim().orEmpty()
                            .takeIf { it.isNotEmpty() }
                    }
                    ProfileSetting(
                        icon = modeImageSrc.split("/").lastOrNull()?.replace(".png", "")
                            .orEmpty().takeIf { it.isNotEmpty() },
                        value = optionName
                    )
                }
            },
            lastPlayedAt = selectText(doc, ".st_box > ul > li:last-child > div")
        )

        // The first st_tbl_r list holds the recent charts and the second holds the top charts. A
        // missing list yields an empty list instead of failing.
        val tables = doc.select("ul.st_tbl_r")
        return PlaydataProfile(
            profile = summary,
            recentCharts = if (tables.isNotEmpty()) parseChartTable(tables[0], origin) else emptyList(),
            topCharts = if (tables.size > 1) parseChartTable(tables[1], origin) else emptyList()
        )
    }

    /**
     * Any exception from parse is caught and logged, so this method reports false instead of
     * throwing. Logged in means selectText found a non-blank player name cell.
     */
    fun isLoggedIn(html: String, baseURL: URL): Boolean {
        return try {
            val result = parse(html, baseURL)
            if (result.profile.playerName != null) {
                Log.d("PlaydataIndexParser", "isLoggedIn: playerName=${result.profile.playerName}")
                true
            } else {
                // The HTML is parsed again without a base URL only to log the page title next to
                // the first 400 characters of the page.
                val title = Jsoup.parse(html).title()
                Log.d("PlaydataIndexParser", "isLoggedIn failed (no playerName). title='$title' snippet=${html.take(400)}")
                false
            }
        } catch (e: Exception) {
            Log.e("PlaydataIndexParser", "isLoggedIn check crashed", e)
            false
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────

    private fun parseChartTable(ul: Element, origin: URL): List<ProfileChartEntry> {
        val entries = mutableListOf<ProfileChartEntry>()
        // Only direct li children are rows, and the header item marked st_th is dropped.
        val listItems = ul.children().filter { it.tagName() == "li" && !it.hasClass("st_th") }

        for (li in listItems) {
            val divs = li.children().filter { it.tagName() == "div" }
            // A row needs a rank cell, a title cell and five chart cells, so rows with fewer than
            // seven div children are skipped and do not affect the numbering.
            if (divs.size < 7) continue

            val rankText = divs[0].select("p").firstOrNull()
                ?.let { ParserSupport.textContent(it).trim() }.orEmpty()
            // A missing or zero rank falls back to the row's position among accepted rows. For
            // example, when two entries are already stored, the next one gets rank 3.
            val rank = ParserSupport.parseIntJS(rankText).takeIf { it != 0 } ?: (entries.size + 1)

            val a = divs[1].select("a[href*=mu_detail]").firstOrNull()
            val name = a?.let { ParserSupport.textContent(it).trim() }.orEmpty()
            val genre = divs[1].select("p").firstOrNull()
                ?.let { ParserSupport.textContent(it).trim() }.orEmpty()
            val link = a?.attr("href").orEmpty()

            // Cells 2 to 6 map in order to big, light, normal, hyper and ex.
            val chartValues = (0 until 5).map { ParserSupport.parseChartCell(divs[2 + it]) }

            entries.add(
                ProfileChartEntry(
                    rank = rank,
                    title = name,
                    genre = genre,
                    detailUrl = ParserSupport.resolveOrNil(link, origin).orEmpty(),
                    big = chartValues[0].score,
                    light = chartValues[1].score,
                    normal = chartValues[2].score,
                    hyper = chartValues[3].score,
                    ex = chartValues[4].score,
                    bigMedal = chartValues[0].medal,
                    lightMedal = chartValues[1].medal,
                    normalMedal = chartValues[2].medal,
                    hyperMedal = chartValues[3].medal,
                    exMedal = chartValues[4].medal,
                    bigRank = chartValues[0].rank,
                    lightRank = chartValues[1].rank,
                    normalRank = chartValues[2].rank,
                    hyperRank = chartValues[3].rank,
                    exRank = chartValues[4].rank
                )
            )
        }
        return entries
    }

    private fun selectText(doc: Document, selector: String): String? {
        // Returns null both when the selector matches nothing and when the matched text is blank
        // after trimming.
        return doc.select(selector).firstOrNull()
            ?.let { ParserSupport.textContent(it).trim() }
            ?.takeIf { it.isNotEmpty() }
    }

    private fun adjacentCount(li: Element, selector: String): Int {
        // The count is the text of the div that directly follows the mode icon element; a missing
        // or unparsable count gives 0.
        val divText = li.select("$selector + div").firstOrNull()
            ?.let { ParserSupport.textContent(it) }.orEmpty()
        return ParserSupport.parseIntJS(divText) ?: 0
    }

    private fun parseNumber(text: String?): Double? {
        if (text == null) return null
        val match = Regex("[\\d.]+").find(text) ?: return null
        return match.value.toDoubleOrNull()
    }

    private fun parsePassImageURL(style: String?, origin: URL): String? {
        if (style == null) return null
        // Group 1 captures an optional opening quote and the backreference requires the same
        // closing quote. For example, url('../img/p.png') yields "../img/p.png" in group 2.
        val match = Regex("""url\((['"]?)([^)'\"]+)\1\)""", RegexOption.IGNORE_CASE).find(style)
        val raw = match?.groupValues?.get(2)?.trim() ?: return null
        // A leading "../" is relative to a page deeper than the origin, so it is rebased onto the
        // game path of EAmuseClient.BASE_URL before resolving against the origin.
        val normalised = if (raw.startsWith("../")) "${URL(EAmuseClient.BASE_URL).path}/${raw.drop(3)}" else raw
        return ParserSupport.resolveOrNil(normalised, origin)
    }
}
