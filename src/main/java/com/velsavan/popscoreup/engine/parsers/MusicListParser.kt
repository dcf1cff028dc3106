/*
 * Reads song-list pages into SongMetadata, one per song. Each ul.mu_list_table holds songs as runs
 * of three li items (jacket, info, levels), taken three at a time. A group lacking a jacket image,
 * three info paragraphs or four level paragraphs is skipped without shifting the grouping. Text
 * goes through clean, the jacket URL is resolved against the page origin, and each level comes
 * from parseLevel.
 */
package com.velsavan.popscoreup.engine.parsers

import com.velsavan.popscoreup.model.SongMetadata
import java.net.MalformedURLException
import java.net.URL
import java.text.Normalizer
import org.jsoup.Jsoup

/**
 * Parses music-list pages into [SongMetadata].
 */
object MusicListParser {

    @Throws(MalformedURLException::class)
    fun parse(html: String, baseURL: URL): List<SongMetadata> {
        val doc = Jsoup.parse(html, baseURL.toString())
        val origin = ParserSupport.origin(baseURL)
        val songs = mutableListOf<SongMetadata>()

        // Each song spans three consecutive li children: jacket, info and level rows.
        for (ul in doc.select("ul.mu_list_table")) {
            val lis = ul.children().filter { it.tagName() == "li" }
            var i = 0
            // Leftover items are ignored when the count is not a multiple of three, e.g. 7 items
            // give two groups.
            while (i + 2 < lis.size) {
                val jacketLi = lis[i]
                val infoLi = lis[i + 1]
                val levelLi = lis[i + 2]
                i += 3

                val imgEl = jacketLi.select("img[src*=img_binary]").firstOrNull() ?: continue
                val infoPs = infoLi.select("p")
                if (infoPs.size < 3) continue
                val levelPs = levelLi.select("p")
                if (levelPs.size < 4) continue

                val imageSrc = imgEl.attr("src")
                val genre = clean(ParserSupport.textContent(infoPs[0]))
                val title = clean(ParserSupport.textContent(infoPs[1]))
                val artist = clean(ParserSupport.textContent(infoPs[2]))
                val imageURL = ParserSupport.resolveOrNil(imageSrc, origin)

                // Takes the first level paragraph whose full text contains the label; no such
                // paragraph gives a null level.
                fun level(label: String): Int? {
                    val p = levelPs.firstOrNull { ParserSupport.textContent(it).contains(label) }
                    return parseLevel(p)
                }

                val light = level("LIGHT")
                val normal = level("NORMAL")
                val hyper = level("HYPER")
                val ex = level("EX")

                songs += SongMetadata(
                    genre = genre,
                    title = title,
                    artist = artist,
                    jacketUrl = imageURL,
                    lightLevel = light,
                    normalLevel = normal,
                    hyperLevel = hyper,
                    exLevel = ex,
                )
            }
        }
        return songs
    }

    private fun clean(s: String): String {
        val nfc = Normalizer.normalize(s, Normalizer.Form.NFC)
        // NFC unifies composed and decomposed characters, then inner runs of whitespace, including
        // Unicode space separators, collapse to one space.
        return nfc.trim().replace(Regex("[\\s\\p{Zs}]+"), " ")
    }

    private fun parseLevel(p: org.jsoup.nodes.Element?): Int? {
        p ?: return null
        // An all-digit data-d attribute wins; otherwise only the paragraph's own text nodes are
        // used, ignoring text in child elements, and anything not purely digits gives null.
        val attr = p.attr("data-d").trim()
        val text = p.textNodes().joinToString("") { it.wholeText }.trim()
        val candidate = if (isAllDigits(attr)) attr else text
        return if (isAllDigits(candidate)) candidate.toIntOrNull() else null
    }

    private fun isAllDigits(s: String) = s.isNotEmpty() && s.all { it.isDigit() }
}
