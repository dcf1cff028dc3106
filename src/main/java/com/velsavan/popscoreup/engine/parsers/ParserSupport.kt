/*
 * Shared jsoup helpers for the parsers: raw text extraction, URL resolution, lenient integer and
 * medal parsing, and decoding one chart cell into score, medal and rank.
 */
package com.velsavan.popscoreup.engine.parsers

import java.net.MalformedURLException
import java.net.URL
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object ParserSupport {

    /** Lossless text extraction - preserves Japanese glyphs and whitespace. */
    fun textContent(element: Element): String {
        // Recurses through children, appending each TextNode's wholeText unchanged so whitespace
        // survives; other node kinds are skipped.
        val sb = StringBuilder()
        for (child in element.childNodes()) {
            when (child) {
                is TextNode -> sb.append(child.wholeText)
                is Element -> sb.append(textContent(child))
                else -> Unit
            }
        }
        return sb.toString()
    }

    /**
     * Keeps only protocol, host and port with an empty path, so resolveOrNil resolves relative
     * paths from the site root.
     */
    @Throws(MalformedURLException::class)
    fun origin(url: URL): URL = URL(url.protocol, url.host, url.port, "")

    fun resolveOrNil(href: String?, origin: URL): String? {
        if (href.isNullOrEmpty()) return null
        // Values starting with http are returned unchanged; others are resolved against origin,
        // and any resolution failure gives null.
        if (href.startsWith("http")) return href
        return try {
            URL(origin, href).toString()
        } catch (e: Exception) {
            null
        }
    }

    fun parseIntJS(text: String): Int? {
        val trimmed = text.trim()
        // After trimming, an optional sign plus leading digits is read: " -12px" gives -12, "px12"
        // gives null, and overflow gives null.
        val match = Regex("^[+-]?\\d+").find(trimmed) ?: return null
        return match.value.toIntOrNull()
    }

    /** medal/meda_<CODE>.png → "CODE", medal/rank_<rank>.png → "<rank>". */
    fun parseMedalCode(src: String): String? {
        if (src.isEmpty()) return null
        val match = Regex("medal/(?:meda_|rank_)([^./]+)\\.png").find(src)
        val code = match?.groupValues?.get(1)
        // No match, or the code none, gives null.
        return if (code == "none") null else code
    }

    fun parseChartCell(div: Element): ChartCellValues {
        // The first medal image gives the medal and the second the rank; a missing image leaves an
        // empty src and so null.
        val imgs = div.select("img[src*=medal/]")
        val medalSrc = if (imgs.size > 0) imgs[0].attr("src") else ""
        val medal = parseMedalCode(medalSrc)
        val rankSrc = if (imgs.size > 1) imgs[1].attr("src") else ""
        val rank = parseMedalCode(rankSrc)
        val text = div.select("p").firstOrNull()?.let(::textContent)?.trim().orEmpty()
        // A dash means no score (null), an empty or "0" cell counts as 0, and other non-digit text
        // gives null.
        val score = when {
            text == "-" -> null
            text == "0" -> 0
            text.isEmpty() -> 0
            text.all { it.isDigit() } -> text.toIntOrNull()
            else -> null
        }
        return ChartCellValues(score, medal, rank)
    }

    data class ChartCellValues(val score: Int?, val medal: String?, val rank: String?) {
        companion object {
            val empty = ChartCellValues(null, null, null)
        }
    }
}
