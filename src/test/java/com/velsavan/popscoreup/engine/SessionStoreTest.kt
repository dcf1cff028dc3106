package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.appContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SessionStore's cookie rules: which cookies a URL gets, and what counts as a session. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @After
    fun clear() = SessionStore.clear()

    @Test
    fun cookiesGoToMatchingHostsPathsAndSchemes() {
        // init comes first. It loads whatever cookies have been persisted for this context.
        SessionStore.init(appContext)
        SessionStore.replaceAll(listOf(
            SessionStore.StoredCookie("M573SSID", "abc", "eagate.573.jp", "/", true),
            SessionStore.StoredCookie("lang", "ja", "p.eagate.573.jp", "/game/", false),
            SessionStore.StoredCookie("blank", "", "p.eagate.573.jp", "/", false),
        ))
        // The blank-valued cookie is never sent.
        assertEquals(setOf("M573SSID=abc", "lang=ja"), SessionStore.cookieHeader("https://p.eagate.573.jp/game/popn/index.html")!!.split("; ").toSet())
        // Secure cookies stay off plain http; paths must match from their start; hosts by suffix.
        assertEquals("lang=ja", SessionStore.cookieHeader("http://p.eagate.573.jp/game/x"))
        assertEquals("M573SSID=abc", SessionStore.cookieHeader("https://p.eagate.573.jp/other"))
        assertNull(SessionStore.cookieHeader("https://eagate.573.jp.example.com/"))
        // Names come back in stored order, without the blank-valued cookie.
        assertEquals(listOf("M573SSID", "lang"), SessionStore.cookieNames())
        assertTrue(SessionStore.hasSessionCookie())

        // What was stored comes back in a new process.
        SessionStore.init(appContext)
        assertEquals(listOf("M573SSID", "lang"), SessionStore.cookieNames())

        SessionStore.replaceAll(listOf(SessionStore.StoredCookie("other", "1", "eagate.573.jp", "/", true)))
        // Only one particular cookie name counts as a session. Another name on the same host does
        // not.
        assertFalse(SessionStore.hasSessionCookie())
    }
}
