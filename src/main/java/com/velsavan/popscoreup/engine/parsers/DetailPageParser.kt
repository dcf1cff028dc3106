/*
 * Turns a chart-detail page into DetailPageStats with one ChartPlayStats per difficulty, each read
 * from the element whose id is that difficulty name. parseBlock collects label/value pairs from
 * the block's rows, then parseCount converts fixed labels to integers and parseOptionSettings
 * gathers option lines.
 */
package com.velsavan.popscoreup.engine.parsers

import com.velsavan.popscoreup.model.ChartPlayStats
import com.velsavan.popscoreup.model.DetailPageStats
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object DetailPageParser {

    fun parse(html: String): DetailPageStats {
        val doc = Jsoup.parse(html)
        return DetailPageStats(
            big = parseBlock(doc, "big"),
            light = parseBlock(doc, "light"),
            normal = parseBlock(doc, "normal"),
            hyper = parseBlock(doc, "hyper"),
            ex = parseBlock(doc, "ex"),
        )
    }

    private fun parseBlock(doc: Document, id: String): ChartPlayStats {
        // A page without this difficulty's block yields ChartPlayStats.empty instead of failing.
        val block = doc.select("#$id").firstOrNull() ?: return ChartPlayStats.empty
        val map = mutableMapOf<String, String>()
        for (row in block.select("tr")) {
            // The first td is the label and the first .play_value the value; rows missing either,
            // or blank after trimming, are skipped.
            val key = row.select("td").firstOrNull()?.let(ParserSupport::textContent)?.trim()
            val value = row.select(".play_value").firstOrNull()?.let(ParserSupport::textContent)?.trim()
            if (key != null && value != null && key.isNotEmpty() && value.isNotEmpty()) {
                // The first value seen for a key wins.
                map[key] = map[key] ?: value
            }
        }
        return ChartPlayStats(
            clearCount = parseCount(map["クリア回数"]),
            playCount = parseCount(map["プレー回数"]),
            fullComboCount = parseCount(map["FULL COMBO回数"]),
            perfectCount = parseCount(map["PERFECT回数"]),
            highlightCount = parseCount(map["ハイライト回数"]),
            coolCount = parseCount(map["COOL"]),
            greatCount = parseCount(map["GREAT"]),
            goodCount = parseCount(map["GOOD"]),
            badCount = parseCount(map["BAD"]),
            optionSettings = parseOptionSettings(block),
        )
    }

    private fun parseOptionSettings(block: Element): List<String> {
        val out = mutableListOf<String>()
        // Each p under .item_st becomes one entry in page order, skipping blanks and the one fixed
        // placeholder string, so nothing saved gives an empty list.
        for (p in block.select(".item_st p")) {
            val text = ParserSupport.textContent(p).trim()
            if (text.isEmpty() || text == "オプション未保存") continue
            out.append(text)
        }
        return out
    }

    /**
     * Pull leading integer from strings like "52回" / "52"
     */
    private fun parseCount(raw: String?): Int? {
        // Missing, blank or dash values give null; only leading digits count, so "52回" gives 52, a
        // value starting with a non-digit gives null, and a value too large for Int gives null.
        if (raw == null || raw.isEmpty() || raw == "-" || raw == "-回") return null
        val match = Regex("^(\\d+)").find(raw) ?: return null
        return match.groupValues[1].toIntOrNull()
    }
}

internal fun <E> MutableList<E>.append(value: E) { add(value) }
