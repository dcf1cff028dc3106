package com.velsavan.popscoreup.engine.parsers

import android.util.Log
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
        val origin = ParserSupport.origin(baseURL)

        val stBoxLis = doc.select(".st_box > ul > li")
        // Play counts and settings are found by the class they contain rather than by position, so
        // a reordered list still parses.
        val normalLi = stBoxLis.firstOrNull { it.select(".m_normal").isNotEmpty() }
        val settingLi = stBoxLis.firstOrNull { it.select(".setting").isNotEmpty() }

        val summary = PlayerProfileSummary(
            playerName = selectText(doc, ".st_box > ul > li:nth-child(1) > div"),
            counter = selectText(doc, ".st_box > ul > li:nth-child(2) > div"),
            charaName = selectText(doc, "#chara"),
            charaImageURL = ParserSupport.resolveOrNil(
                doc.select("#chara img").firstOrNull()?.attr("src"), origin
            ),
            passImageURL = parsePassImageURL(
                doc.select(".fpass_img").firstOrNull()?.attr("style"), origin
            ),
            popnClassText = parseNumber(
                doc.select("#popnclass").firstOrNull()?.let { ParserSupport.textContent(it) }
            ),
            popnClassImageURL = ParserSupport.resolveOrNil(
                doc.select("#popnclass img").firstOrNull()?.attr("src"), origin
            ),
            gradeImageURL = ParserSupport.resolveOrNil(
                if (stBoxLis.size > 4) stBoxLis[4].select("img").firstOrNull()?.attr("src") else null,
                origin
            ),
            playCounts = normalLi?.let { li ->
                ProfileModePlays(
                    normal = adjacentCount(li, ".m_normal"),
                    extra = adjacentCount(li, ".m_extra"),
                    div10Time = adjacentCount(li, ".m_time10"),
                    div16Time = adjacentCount(li, ".m_time16")
                )
            },
            settings = settingLi?.let { li ->
                li.select(".setting dl").map { dl ->
                    val modeImageSrc = dl.select("dt img").firstOrNull()?.attr("src") ?: ""
                    val ddElement = dl.select("dd").firstOrNull()
                    val optionImg = ddElement?.select("img")?.firstOrNull()?.attr("src") ?: ""
                    // An option image wins over text: its file name without ".png" becomes the
                    // option name, and only with no image is the dd's trimmed text used; either
                    // empty result becomes null.
                    val optionName = if (optionImg.isNotEmpty()) {
                        optionImg.split("/").lastOrNull()?.replace(".png", "").orEmpty()
                            .takeIf { it.isNotEmpty() }
                    } else {
                        ddElement?.let { ParserSupport.textContent(it) }?.trim().orEmpty()
                            .takeIf { it.isNotEmpty() }
                    }
                    ProfileSetting(
                        modeName = modeImageSrc.split("/").lastOrNull()?.replace(".png", "")
                            .orEmpty().takeIf { it.isNotEmpty() },
                        optionName = optionName
                    )
                }
            },
            lastPlayedDate = selectText(doc, ".st_box > ul > li:last-child > div")
        )

        // The first st_tbl_r list is the popular table and the second the perfect table; a missing
        // table yields an empty list rather than failing.
        val tables = doc.select("ul.st_tbl_r")
        return PlaydataProfile(
            profile = summary,
            popular = if (tables.isNotEmpty()) parseChartTable(tables[0], origin) else emptyList(),
            perfect = if (tables.size > 1) parseChartTable(tables[1], origin) else emptyList()
        )
    }

    /**
     * Logged-in means the page yields a player name; any parse error, including a malformed base
     * URL, is logged and reported as logged out.
     */
    fun isLoggedIn(html: String, baseURL: URL): Boolean {
        return try {
            val result = parse(html, baseURL)
            if (result.profile.playerName != null) {
                Log.d("PlaydataIndexParser", "isLoggedIn: playerName=${result.profile.playerName}")
                true
            } else {
                // The title and first 400 characters are logged only to diagnose a page without a
                // player name.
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
        // Header rows marked st_th are excluded, so only data rows reach the seven-div check.
        val listItems = ul.children().filter { it.tagName() == "li" && !it.hasClass("st_th") }

        for (li in listItems) {
            val divs = li.children().filter { it.tagName() == "div" }
            // Rows with fewer than seven divs (rank, title, five charts) are skipped, so indexing
            // divs[2..6] below cannot go out of range.
            if (divs.size < 7) continue

            val rankText = divs[0].select("p").firstOrNull()
                ?.let { ParserSupport.textContent(it).trim() }.orEmpty()
            // A rank cell that is empty or parses to zero falls back to the row's position, e.g.
            // the third kept row gets rank 3.
            val rank = ParserSupport.parseIntJS(rankText).takeIf { it != 0 } ?: (entries.size + 1)

            val a = divs[1].select("a[href*=mu_detail]").firstOrNull()
            val name = a?.let { ParserSupport.textContent(it).trim() }.orEmpty()
            val kana = divs[1].select("p").firstOrNull()
                ?.let { ParserSupport.textContent(it).trim() }.orEmpty()
            val link = a?.attr("href").orEmpty()

            val chartValues = (0 until 5).map { ParserSupport.parseChartCell(divs[2 + it]) }

            entries.add(
                ProfileChartEntry(
                    rank = rank,
                    musicName = name,
                    musicKana = kana,
                    musicDetailURL = ParserSupport.resolveOrNil(link, origin).orEmpty(),
                    easyScore = chartValues[0].score,
                    normalScore = chartValues[1].score,
                    hyperScore = chartValues[2].score,
                    exScore = chartValues[3].score,
                    battleScore = chartValues[4].score,
                    easyMedalImageName = chartValues[0].medal,
                    normalMedalImageName = chartValues[1].medal,
                    hyperMedalImageName = chartValues[2].medal,
                    exMedalImageName = chartValues[3].medal,
                    battleMedalImageName = chartValues[4].medal,
                    easyRankImageName = chartValues[0].rank,
                    normalRankImageName = chartValues[1].rank,
                    hyperRankImageName = chartValues[2].rank,
                    exRankImageName = chartValues[3].rank,
                    battleRankImageName = chartValues[4].rank
                )
            )
        }
        return entries
    }

    /**
     * Returns null for a missing element and for whitespace-only text, so callers never see an
     * empty string.
     */
    private fun selectText(doc: Document, selector: String): String? {
        return doc.select(selector).firstOrNull()
            ?.let { ParserSupport.textContent(it).trim() }
            ?.takeIf { it.isNotEmpty() }
    }

    private fun adjacentCount(li: Element, selector: String): Int {
        val divText = li.select("$selector + div").firstOrNull()
            ?.let { ParserSupport.textContent(it) }.orEmpty()
        // Count text that does not parse gives 0, so a missing count is indistinguishable from
        // zero plays.
        return ParserSupport.parseIntJS(divText) ?: 0
    }

    private fun parseNumber(text: String?): Double? {
        if (text == null) return null
        val match = Regex("[\\d.]+").find(text) ?: return null
        return match.value.toDoubleOrNull()
    }

    private fun parsePassImageURL(style: String?, origin: URL): String? {
        if (style == null) return null
        // Accepts url(...) with single, double or no quotes; the \1 backreference makes the
        // closing quote match the opening one.
        val match = Regex("""url\((['"]?)([^)'\"]+)\1\)""", RegexOption.IGNORE_CASE).find(style)
        val raw = match?.groupValues?.get(2)?.trim() ?: return null
        // A leading "../" is relative to a page deeper than the origin, so it is rebased onto the
        // fixed popn29 game path before resolving against the origin.
        val normalised = if (raw.startsWith("../")) "/game/popn/popn29/${raw.drop(3)}" else raw
        return ParserSupport.resolveOrNil(normalised, origin)
    }
}
