/*
 * Turns the HTML of a playdata page into a PlaydataProfile using Jsoup. isLoggedIn checks a raw
 * page for login state. parse reads the player summary from the .st_box block and two chart
 * tables, regular and special, through parseChartTable. extractId reduces an element to an image
 * file name or its text. The object keeps no state, and parse does not check login itself.
 */
package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.PlaydataProfile
import com.velsavan.popscoreup.model.PlayerProfileSummary
import com.velsavan.popscoreup.model.ProfileChartEntry
import com.velsavan.popscoreup.model.ProfileModePlays
import com.velsavan.popscoreup.model.ProfileSetting
import java.net.URL
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object PlaydataIndexParser {

    /**
     * The checks run in a fixed order and the first one that decides wins. Error markers come
     * first, then the first script that holds a login flag, then the status box. For example, a
     * script with "login":false returns false even when .st_box is present.
     */
    fun isLoggedIn(html: String): Boolean {
        val doc = Jsoup.parse(html)
        
        // 1. Check for error messages
        if (doc.select(".error_contents").isNotEmpty()) return false
        if (doc.select("#err_table").isNotEmpty()) return false

        // 2. Check for JavaScript login status
        val scripts = doc.select("script")
        // Scripts are read in document order. The loop stops at the first one that contains either
        // flag.
        for (script in scripts) {
            val data = script.data()
            if (data.contains("\"login\":true")) return true
            if (data.contains("\"login\":false")) return false
        }

        // 3. Fallback: a status box on the page counts as logged in
        return doc.select(".st_box").isNotEmpty()
    }

    fun parse(html: String, baseUrl: String): PlaydataProfile {
        // Passing baseUrl lets abs:src and abs:href give absolute URLs. Selectors that match
        // nothing give empty text or attributes rather than failing.
        val doc = Jsoup.parse(html, baseUrl)
        
        val stBox = doc.select(".st_box")
        
        // Profile Parsing
        val name = stBox.select("li:contains(プレーヤー名) div").text().trim()
        val pompatomo = stBox.select("li:contains(ポプともID) div").text().trim()
        val chara = stBox.select("#chara")
        // The full-width space U+3000 becomes an ASCII space. Title and genre get the same change.
        val characterName = chara.text().trim().replace('\u3000', ' ')
        val characterImg = chara.select("img").attr("abs:src")
        
        val fpassStyle = doc.select(".fpass_img").attr("style")
        // Takes the text inside url(...) from the inline style, without quotes around the URL.
        val fpassUrl = Regex("url\\(['\"]?(.*?)['\"]?\\)").find(fpassStyle)?.groupValues?.get(1)
            ?.let { 
                // Relative paths are resolved by hand, against the playdata folder, because a CSS
                // url() is not reached by Jsoup's abs: resolution.
                if (it.startsWith("http")) it 
                else URL(URL("${EAmuseClient.BASE_URL}/playdata/"), it).toString()
            }

        val scoreEl = stBox.select("#popnclass")
        // Text that is not a number makes the score null.
        val score = scoreEl.text().trim().toDoubleOrNull()
        val classImg = scoreEl.select("img").attr("abs:src")
        val extraCourseImg = stBox.select("li:contains(超EXTRAランプ) img").attr("abs:src")
        
        // Each mode count comes from the div right after that mode's label element. A count that
        // is missing or not a number is null.
        val playData = stBox.select("li:contains(各モードプレー数)")
        val plays = ProfileModePlays(
            normal = playData.select(".m_normal + div").text().trim().toIntOrNull(),
            extra = playData.select(".m_extra + div").text().trim().toIntOrNull(),
            time10 = playData.select(".m_time10 + div").text().trim().toIntOrNull(),
            time16 = playData.select(".m_time16 + div").text().trim().toIntOrNull()
        )
        
        // Each dl gives one setting. Its dt supplies the icon and its dd the value, both through
        // extractId.
        val settings = stBox.select(".setting dl").map { el ->
            ProfileSetting(
                icon = extractId(el.selectFirst("dt")),
                value = extractId(el.selectFirst("dd"))
            )
        }
        
        val lastPlayed = stBox.select("li:contains(最終プレー日時) div").text().trim()

        val summary = PlayerProfileSummary(
            name, pompatomo, characterName, characterImg, fpassUrl,
            score, classImg, extraCourseImg, plays, settings, lastPlayed
        )

        // Chart Parsing
        val regularTable = doc.select(".re_title + .st_tbl_r").firstOrNull()?.let { parseChartTable(it) } ?: emptyList()
        // Each table is the first .st_tbl_r that directly follows its title element. A missing
        // table gives an empty list.
        val specialTable = doc.select(".se_title + .st_tbl_r").firstOrNull()?.let { parseChartTable(it) } ?: emptyList()

        return PlaydataProfile(summary, regularTable, specialTable)
    }

    /**
     * With an img inside, this returns its src file name without folder or extension, e.g.
     * ".../x/opt_2.png" gives "opt_2". Without one, it returns the trimmed text. A null element
     * gives "".
     */
    private fun extractId(el: Element?): String {
        if (el == null) return ""
        val imgSrc = el.selectFirst("img")?.attr("src")
        return if (imgSrc != null) {
            imgSrc.substringAfterLast("/").substringBeforeLast(".")
        } else {
            el.text().trim()
        }
    }

    private fun parseChartTable(table: Element): List<ProfileChartEntry> {
        // drop(1) skips the header row. A row is dropped if it has fewer than seven direct child
        // divs or no link in its second div.
        return table.select("li").drop(1).mapNotNull { row ->
            val divs = row.select("> div")
            if (divs.size < 7) return@mapNotNull null

            // A row number that is missing or not a number becomes 0.
            val no = divs[0].text().trim().toIntOrNull() ?: 0
            
            val songEl = divs[1].selectFirst("a") ?: return@mapNotNull null
            val title = songEl.text().trim().replace('\u3000', ' ')
            val genre = divs[1].select("p").text().trim().replace('\u3000', ' ')
            val songUrl = songEl.attr("abs:href")

            // "-" marks an unplayed chart and gives null. Any other text that is not a number
            // gives 0.
            fun parseScore(el: Element): Int? {
                val p = el.select("p").text().trim()
                return if (p == "-") null else (p.toIntOrNull() ?: 0)
            }

            fun parseMedal(el: Element): String? {
                // Only images whose src contains medal/meda_ count. No such image, or meda_none,
                // gives null. Otherwise ".../medal/meda_a.png" gives "a".
                val imgSrc = el.select("img[src*=medal/meda_]").attr("src")
                return if (imgSrc.isEmpty() || imgSrc.contains("meda_none")) null
                else imgSrc.substringAfterLast("/").substringBeforeLast(".").removePrefix("meda_")
            }

            // This works like parseMedal but uses the rank_ prefix and rank_none.
            fun parseRank(el: Element): String? {
                val imgSrc = el.select("img[src*=medal/rank_]").attr("src")
                return if (imgSrc.isEmpty() || imgSrc.contains("rank_none")) null
                else imgSrc.substringAfterLast("/").substringBeforeLast(".").removePrefix("rank_")
            }

            // Columns 2 to 6 are in a fixed order: big, light, normal, hyper, ex. Each one
            // supplies that chart's score, medal and rank.
            ProfileChartEntry(
                rank = no,
                title = title,
                genre = genre,
                detailUrl = songUrl,
                big = parseScore(divs[2]),
                light = parseScore(divs[3]),
                normal = parseScore(divs[4]),
                hyper = parseScore(divs[5]),
                ex = parseScore(divs[6]),
                bigMedal = parseMedal(divs[2]),
                lightMedal = parseMedal(divs[3]),
                normalMedal = parseMedal(divs[4]),
                hyperMedal = parseMedal(divs[5]),
                exMedal = parseMedal(divs[6]),
                bigRank = parseRank(divs[2]),
                lightRank = parseRank(divs[3]),
                normalRank = parseRank(divs[4]),
                hyperRank = parseRank(divs[5]),
                exRank = parseRank(divs[6])
            )
        }
    }
}
