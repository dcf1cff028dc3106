/*
 * Parses an HTML song list page with Jsoup into MusicMetadata records. List items from non-header
 * ul.mu_list_table elements are read in groups of three: jacket image, info paragraphs, then level
 * paragraphs. An incomplete final group is dropped.
 */
package com.velsavan.popscoreup.engine

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

object MusicListParser {
    fun parse(html: String, baseUrl: String): List<MusicMetadata> {
        val doc = Jsoup.parse(html, baseUrl)
        
        // Find the song list tables, excluding the header table
        val tables = doc.select("ul.mu_list_table").not(".mu_head")
        if (tables.isEmpty()) return emptyList()
        
        val list = mutableListOf<MusicMetadata>()
        
        // Each song spans 3 list items (jacket, info, levels)
        val allItems = tables.select("> li")
        
        for (i in 0 until allItems.size step 3) {
            // With 7 items the loop handles groups at indices 0 and 3, then stops at 6 because 8
            // >= 7.
            if (i + 2 >= allItems.size) break
            
            val jacketLi = allItems[i]
            val infoLi = allItems[i+1]
            val levelLi = allItems[i+2]
            
            // abs:src resolves the image path against baseUrl and gives an empty string when no
            // image exists.
            val jacketUrl = jacketLi.select("img").attr("abs:src")
            
            val infoPs = infoLi.select("p")
            // Ideographic spaces become ordinary spaces, and a missing paragraph yields an empty
            // string.
            val genre = infoPs.getOrNull(0)?.text()?.trim()?.replace('\u3000', ' ') ?: ""
            val title = infoPs.getOrNull(1)?.text()?.trim()?.replace('\u3000', ' ') ?: ""
            val artist = infoPs.getOrNull(2)?.text()?.trim()?.replace('\u3000', ' ') ?: ""
            
            val levelPs = levelLi.select("p")
            
            list.add(
                MusicMetadata(
                    title = title,
                    genre = genre,
                    artist = artist,
                    lightLevel = parseLevel(levelPs.getOrNull(0)),
                    normalLevel = parseLevel(levelPs.getOrNull(1)),
                    hyperLevel = parseLevel(levelPs.getOrNull(2)),
                    exLevel = parseLevel(levelPs.getOrNull(3)),
                    jacketUrl = jacketUrl
                )
            )
        }
        
        return list
    }
    
    /**
     * A missing element, a "-" value or non-numeric text all give null.
     */
    private fun parseLevel(p: Element?): Int? {
        val dataD = p?.attr("data-d")
        if (dataD == null || dataD == "-") return null
        return dataD.toIntOrNull()
    }
}
