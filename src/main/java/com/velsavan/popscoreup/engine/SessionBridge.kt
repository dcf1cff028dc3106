/*
 * Keeps the app's SessionStore and Android's shared CookieManager holding the same login cookies,
 * so WebViews and other requests use one session. snapshotFromCookieManager reads cookies for a
 * fixed set of URLs out of CookieManager and replaces the store's contents with them. cookieHeader
 * reads from the store first and falls back to CookieManager, which triggers a snapshot.
 * absorbSetCookieHeaders writes response cookies into both places. Every CookieManager call goes
 * through runOnMainSync, which runs on the main looper and blocks the caller until the block
 * finishes or five seconds pass.
 */
package com.velsavan.popscoreup.engine

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import java.net.URI
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object SessionBridge {

    const val SESSION_COOKIE = "M573SSID"

    private const val TAG = "SessionBridge"

    /**
     * This is a getter, not a stored list, so the list is rebuilt on each access and reads the
     * EAmuseClient constants at call time.
     */
    private val HARVEST_URLS get() = listOf(
        EAmuseClient.SITE_ROOT,
        "${EAmuseClient.BASE_URL}/",
        EAmuseClient.PLAYDATA_INDEX_URL,
        "https://eagate.573.jp/",
        "https://eaid.konami.net/",
        "https://account.konami.net/",
        "https://www.konami.com/"
    )

    // CookieManager is accessed on the main thread; every call below hops there first.

    fun ensureAcceptCookies() {
        runOnMainSync {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
        }
    }

    fun enableForWebView(webView: WebView) {
        ensureAcceptCookies()
        runOnMainSync {
            // Third-party cookie acceptance is set per WebView, so this has to be called for each
            // WebView that should share the session.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
    }

    fun flush() {
        runOnMainSync { CookieManager.getInstance().flush() }
    }

    /** Pour the current shared CookieManager into [SessionStore]. Safe from any thread. */
    fun snapshotFromCookieManager(): Boolean {
        flush()
        val gathered = mutableMapOf<String, SessionStore.StoredCookie>() // name|host -> latest

        runOnMainSync {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            for (url in HARVEST_URLS) {
                val raw = cm.getCookie(url) ?: continue
                // The host comes from the requested URL, not from the cookie's real domain,
                // because getCookie returns only name=value pairs. For the same reason every entry
                // is stored with path / and secure set.
                val host = hostOf(url) ?: continue
                raw.split(";").forEach { pair ->
                    val trimmed = pair.trim()
                    val eq = trimmed.indexOf('=')
                    // eq <= 0 skips tokens that have no '=' and tokens with nothing before it.
                    if (eq <= 0) return@forEach
                    val name = trimmed.substring(0, eq).trim()
                    val value = trimmed.substring(eq + 1).trim()
                    if (name.isEmpty()) return@forEach
                    // Key by (name, host): the same cookie delivered via two different URLs
                    // collapses to the freshest value instead of duplicating or losing.
                    gathered["$name|$host"] = SessionStore.StoredCookie(
                        name = name, value = value, domain = host, path = "/", secure = true
                    )
                }
            }
        }

        // Store each harvested cookie under its own host and additionally under
        // eagate.573.jp and 573.jp, dropping exact duplicates.
        val fanOut = gathered.values.flatMap { sc ->
            listOf(sc, sc.copy(domain = "eagate.573.jp"), sc.copy(domain = "573.jp"))
        }
            .distinctBy { "${it.name}|${it.domain}|${it.value}" }

        // Worked example: a cookie seen under one host becomes three entries. If that host already
        // equals one of the two fixed domains and the value is the same, distinctBy leaves two.
        SessionStore.replaceAll(fanOut)
        logCookieSummary("snapshot")
        // The result is the store's session-cookie check, not whether any cookie was harvested.
        return SessionStore.hasSessionCookie()
    }

    fun cookieHeader(url: String = EAmuseClient.PLAYDATA_INDEX_URL): String? {
        SessionStore.cookieHeader(url)?.let { return it }
        // Fall back to CookieManager if the store has nothing for this URL, and refresh the
        // store from it.
        var rawCm: String? = null
        runOnMainSync {
            val cm = CookieManager.getInstance()
            // It tries the requested URL first and then the site root, so a URL with no cookies of
            // its own can still use the root's.
            rawCm = cm.getCookie(url) ?: cm.getCookie(EAmuseClient.SITE_ROOT)
        }
        val raw = rawCm
        if (raw.isNullOrBlank()) return null
        snapshotFromCookieManager()
        // After the snapshot the store is asked again. If it still has nothing for this URL, the
        // raw CookieManager string is returned unchanged.
        return SessionStore.cookieHeader(url) ?: raw
    }

    fun cookieNames(url: String = EAmuseClient.PLAYDATA_INDEX_URL): List<String> {
        val snap = SessionStore.cookieNames()
        // Names come from the store when it has any. Only an empty store falls back to parsing
        // cookieHeader, and that call may itself snapshot CookieManager.
        if (snap.isNotEmpty()) return snap
        val raw = cookieHeader(url) ?: return emptyList()
        return raw.split(";").map { it.trim() }.mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq <= 0) null else pair.substring(0, eq).trim()
        }
    }

    fun hasStoredSession(): Boolean = SessionStore.hasSessionCookie()

    fun logCookieSummary(reason: String, url: String = EAmuseClient.PLAYDATA_INDEX_URL) {
        val names = cookieNames(url)
        val raw = SessionStore.cookieHeader(url)
        // Only the cookie names and the header length are logged, never the values.
        Log.d(TAG, "$reason names=${names.joinToString()} hasM573SSID=${hasStoredSession()} headerLen=${raw?.length ?: 0}")
    }

    /** Absorb cookies seen on a network response (Set-Cookie headers) into the store. */
    fun absorbSetCookieHeaders(url: String, setCookieHeaders: List<String>) {
        if (setCookieHeaders.isEmpty()) return
        val host = hostOf(url) ?: return
        runOnMainSync {
            val cm = CookieManager.getInstance()
            // Passing each header to CookieManager makes response cookies visible to WebViews as
            // well as to the store.
            for (h in setCookieHeaders) cm.setCookie(url, h)
            cm.flush()
        }
        // Parse each header individually into the store.
        for (h in setCookieHeaders) {
            // Headers whose first part is not name=value are skipped. upsert changes one cookie at
            // a time, unlike the replaceAll used by the snapshot path.
            val parsed = parseSetCookie(h, host) ?: continue
            SessionStore.upsert(parsed)
        }
    }

    fun clearSession() {
        SessionStore.clear()
        runOnMainSync {
            val cm = CookieManager.getInstance()
            // Passing null means no completion callback. Removal runs asynchronously, and flush
            // persists the result.
            cm.removeAllCookies(null)
            cm.flush()
        }
    }

    // ---- helpers ----

    private fun parseSetCookie(setCookie: String, fallbackHost: String): SessionStore.StoredCookie? {
        // Basic Set-Cookie parser. Accepts `name=value; Path=/; Domain=...; Secure` style.
        val parts = setCookie.split(";")
        val first = parts.firstOrNull()?.trim() ?: return null
        val eq = first.indexOf('=')
        if (eq <= 0) return null

        val name = first.substring(0, eq).trim()
        val value = first.substring(eq + 1).trim()

        var domain = fallbackHost
        var path = "/"
        var secure = false

        for (i in 1 until parts.size) {
            val attr = parts[i].trim()
            val aEq = attr.indexOf('=')
            // An attribute without '=', such as Secure, becomes a key with an empty value. Keys
            // are lowercased with Locale.ROOT, so "Domain" and "DOMAIN" both match whatever the
            // device locale is.
            val key = if (aEq < 0) attr.lowercase(Locale.ROOT) else attr.substring(0, aEq).trim().lowercase(Locale.ROOT)
            val v = if (aEq < 0) "" else attr.substring(aEq + 1).trim()
            when (key) {
                "domain" -> domain = v.trimStart('.')
                "path" -> path = v.ifEmpty { "/" }
                "secure" -> secure = true
            }
        }
        // Expires, Max-Age, HttpOnly and SameSite are ignored. Example: "a=1; Domain=.x.jp;
        // Secure" gives name a, value 1, domain x.jp, path / and secure true.
        return SessionStore.StoredCookie(name, value, domain, path, secure)
    }

    private fun hostOf(url: String): String? = try {
        // A malformed URL and a URL with no host both give null, and callers then skip that URL.
        URI(url).host?.lowercase(Locale.ROOT)
    } catch (e: Exception) { null }

    /** Runs [block] on the main looper and waits up to 5 seconds for it. */
    private fun runOnMainSync(block: () -> Unit) {
        // On the main thread the block runs directly, because posting it and waiting would block
        // the very looper that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        var err: Throwable? = null
        // An exception is caught inside the posted block and rethrown on the calling thread after
        // the latch opens.
        Handler(Looper.getMainLooper()).post {
            try { block() } catch (t: Throwable) { err = t } finally { latch.countDown() }
        }
        // On timeout this only logs and returns, and the posted block may still run later.
        if (!latch.await(5, TimeUnit.SECONDS)) {
            Log.e(TAG, "main-thread CookieManager hop timed out")
        }
        err?.let { throw it }
    }
}
