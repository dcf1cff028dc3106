/*
 * Turns a score list page into one Song per row that carries a detail link. The parser accepts
 * both a table layout and a list layout under #contents_container. For each row it reads the title
 * and link, the genre and artist paragraphs, up to five chart cells and an optional jacket image,
 * resolving URLs against the page origin.
 */
package com.velsavan.popscoreup.engine.parsers

import com.velsavan.popscoreup.model.Song
import java.net.MalformedURLException
import java.net.URL
import org.jsoup.Jsoup

object ScorePageParser {

    @Throws(MalformedURLException::class)
    fun parse(html: String, baseURL: URL): List<Song> {
        val doc = Jsoup.parse(html, baseURL.toString())
        val origin = ParserSupport.origin(baseURL)
        val songs = mutableListOf<Song>()

        // Table rows and list items are both matched, so either page layout produces songs.
        val rows = doc.select("#contents_container table tr, #contents_container ul li")

        for (row in rows) {
            // Rows without a mu_detail link, such as headers, are skipped.
            val linkEl = row.select("a[href*=mu_detail]").first() ?: continue
            val name = ParserSupport.textContent(linkEl).trim()
            val link = linkEl.attr("href")

            // Container element — either the first <div> or the first <td>
            val containerEl = row.children().firstOrNull {
                it.tagName() == "div" ||
                (it.tagName() == "td" && it.elementSiblingIndex() == 0)
            }
            // Genre is the first paragraph and artist the second; a missing paragraph gives an
            // empty string.
            val containerParas = containerEl?.select("p")?.map {
                ParserSupport.textContent(it).trim()
            } ?: emptyList()
            val genre = containerParas.getOrElse(0) { "" }
            val artist = containerParas.getOrElse(1) { "" }

            // Chart data divs containing medal images
            val medalDivs = row.children().filter {
                it.tagName() == "div" && it.select("img[src*=medal/]").isNotEmpty()
            }

            // When fewer than five such divs exist, the remaining charts get empty values. For
            // example, three divs leave hyper and ex empty.
            val chartValues = (0 until 5).map { i ->
                if (i < medalDivs.size) ParserSupport.parseChartCell(medalDivs[i])
                else ParserSupport.ChartCellValues.empty
            }

            // SP binary
            val binaryImg = row.select("img[src*=img_binary]").first()
            // When no img_binary image exists, binarySrc is null and so is the jacket URL.
            val binarySrc = binaryImg?.attr("src")

            songs.add(
                Song(
                    title = name,
                    genre = genre,
                    artist = artist,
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
                    exRank = chartValues[4].rank,
                    detailUrl = ParserSupport.resolveOrNil(link, origin).orEmpty(),
                    jacketUrl = ParserSupport.resolveOrNil(binarySrc, origin)
                )
            )
        }

        return songs
    }
}
