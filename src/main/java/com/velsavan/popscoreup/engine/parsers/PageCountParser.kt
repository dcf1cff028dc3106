/*
 * Page count is the number of page_sl select options, or null if none.
 */
package com.velsavan.popscoreup.engine.parsers

import org.jsoup.Jsoup

object PageCountParser {

    fun parse(html: String): Int? {
        val doc = Jsoup.parse(html)
        val count = doc.select("select[name=page_sl] option").size
        return if (count > 0) count else null
    }
}
