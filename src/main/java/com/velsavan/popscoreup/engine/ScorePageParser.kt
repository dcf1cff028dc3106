/*
 * Turns the HTML of a score list page into Song objects, one per data row of the ul.mu_list_table
 * list. parse walks each li after the header row. From the first direct div it reads the title,
 * genre, artist and detail link. It then reads a score, medal and rank from each of the next five
 * divs through three local helpers. Rows with fewer than six direct divs, or with no link in the
 * first, are skipped, and a page without the table gives an empty list.
 */
package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.Song
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Parses the song score table (ul.mu_list_table).
 * Column layout: [song info] then the five charts in ChartDifficulty order: big, light, normal, hyper, ex
 */
object ScorePageParser {

    /**
     * baseUrl lets Jsoup resolve relative links, so the abs:href lookup for detailUrl returns a
     * full URL.
     */
    fun parse(html: String, baseUrl: String): List<Song> {
        val doc = Jsoup.parse(html, baseUrl)
        val table = doc.select("ul.mu_list_table")
        if (table.isEmpty()) return emptyList()

        val rows = table.select("li")
        val songs = mutableListOf<Song>()

        // The first row is the table header.
        for (row in rows.drop(1)) {
            // The "> div" selector takes only direct children, so divs nested inside a cell are
            // not counted as columns; columns past the sixth are ignored.
            val cells = row.select("> div")
            if (cells.size < 6) continue

            val songInfo = cells[0].selectFirst("a") ?: continue
            // The full-width space U+3000 is turned into an ordinary space here and in genre and
            // artist.
            val title = songInfo.text().trim().replace('　', ' ')
            // With a single p, genre and artist both take its text, because firstOrNull and
            // lastOrNull pick the same element.
            val genre = cells[0].select("p").firstOrNull()?.text()?.trim()?.replace('　', ' ') ?: ""
            val artist = cells[0].select("p").lastOrNull()?.text()?.trim()?.replace('　', ' ') ?: ""
            val detailUrl = songInfo.attr("abs:href")

            fun parseScore(cell: Element): Int? {
                // text() joins every p in the cell with spaces. A lone dash means no chart (null);
                // any other text that is not a number becomes 0. Example: "98765" gives 98765, "-"
                // gives null, "" gives 0.
                val score = cell.select("p").text().trim()
                return when {
                    score == "-" -> null
                    else -> score.toIntOrNull() ?: 0
                }
            }

            fun parseMedal(cell: Element): String? {
                // attr on the selection gives the src of the first matching img, or an empty
                // string when none match. The medal code is the file name without directory,
                // extension and prefix: ".../medal/meda_x.png" gives "x".
                val medalImg = cell.select("img[src*=medal/meda_]").attr("src")
                if (medalImg.isEmpty() || medalImg.contains("meda_none")) return null
                return medalImg.substringAfterLast("/").substringBeforeLast(".").removePrefix("meda_")
            }

            // Same extraction as parseMedal, applied to rank_ images; a missing image or a
            // rank_none image gives null.
            fun parseRank(cell: Element): String? {
                val rankImg = cell.select("img[src*=medal/rank_]").attr("src")
                if (rankImg.isEmpty() || rankImg.contains("rank_none")) return null
                return rankImg.substringAfterLast("/").substringBeforeLast(".").removePrefix("rank_")
            }

            songs += Song(
                title = title,
                genre = genre,
                artist = artist,
                big = parseScore(cells[1]),
                light = parseScore(cells[2]),
                normal = parseScore(cells[3]),
                hyper = parseScore(cells[4]),
                ex = parseScore(cells[5]),
                bigMedal = parseMedal(cells[1]),
                lightMedal = parseMedal(cells[2]),
                normalMedal = parseMedal(cells[3]),
                hyperMedal = parseMedal(cells[4]),
                exMedal = parseMedal(cells[5]),
                bigRank = parseRank(cells[1]),
                lightRank = parseRank(cells[2]),
                normalRank = parseRank(cells[3]),
                hyperRank = parseRank(cells[4]),
                exRank = parseRank(cells[5]),
                detailUrl = detailUrl
            )
        }
        return songs
    }
}
