/*
 * Turns a detail page's HTML into one DetailEnrichment per .mu_detail_tb block. Each block
 * supplies the difficulty from its id, counts from labelled rows of its first table, and option
 * lines from its .item_st paragraphs.
 */
package com.velsavan.popscoreup.engine

import org.jsoup.Jsoup
import org.jsoup.select.Elements

object DetailPageParser {
    fun parse(html: String, baseUrl: String): List<DetailEnrichment> {
        val document = Jsoup.parse(html, baseUrl)
        // Results keep the blocks' document order; a page with no such block yields an empty list.
        return document.select(".mu_detail_tb").map { block ->
            val difficulty = block.id()
            // With no table, the empty Elements makes every count null.
            val counts = block.selectFirst("table")?.select("tr") ?: Elements()

            // Reads the cell next to the labelled cell and strips the trailing counter suffix.
            fun findValue(label: String): String {
                // Labels match as substrings, so several matching rows join their value cells with
                // spaces, e.g. "12 3", which toIntOrNull turns into null.
                val text = counts.select("td:contains($label) + td").text()
                return text.trim().removeSuffix("回")
            }

            // Full-width spaces become ASCII spaces and the fixed placeholder line is dropped, so
            // unsaved options give an empty list.
            val optionSettings = block.select(".item_st p")
                .map { it.text().trim().replace('\u3000', ' ') }
                .filter { it != "オプション未保存" }

            DetailEnrichment(
                difficulty = difficulty,
                coolCount = findValue("COOL").toIntOrNull(),
                greatCount = findValue("GREAT").toIntOrNull(),
                goodCount = findValue("GOOD").toIntOrNull(),
                badCount = findValue("BAD").toIntOrNull(),
                highlightCount = findValue("ハイライト回数").toIntOrNull(),
                playCount = findValue("プレー回数").toIntOrNull(),
                clearCount = findValue("クリア回数").toIntOrNull(),
                fullComboCount = findValue("FULL COMBO回数").toIntOrNull(),
                perfectCount = findValue("PERFECT回数").toIntOrNull(),
                optionSettings = optionSettings,
            )
        }
    }
}
