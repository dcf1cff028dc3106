/*
 * Fetches pages and binary data over HTTP with OkHttp, adding browser-like headers and the session
 * cookies to each network hop and passing any Set-Cookie headers back to SessionBridge. Only page
 * fetches wait on the RequestPacer, and their bodies are decoded as UTF-8 or else Shift_JIS. Both
 * preflight and isLoggedIn load the playdata index page and let PlaydataIndexParser judge the
 * login. Building a client sets the shared USER_AGENT, then calls
 * SessionBridge.ensureAcceptCookies and SessionStore.init before any request. The companion
 * resolves the user agent once and derives every URL from BASE_URL.
 */
package com.velsavan.popscoreup.engine

import android.content.Context
import android.util.Log
import android.webkit.WebSettings
import com.velsavan.popscoreup.engine.parsers.PlaydataIndexParser
import com.velsavan.popscoreup.model.PlaydataProfile
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class EAmuseClient internal constructor(
    context: Context,
    private val requestPacer: RequestPacer = RequestPacer()
) {

    private val appContext = context.applicationContext
    /**
     * Resolving the agent also overwrites the companion's USER_AGENT, so code that reads
     * USER_AGENT sees this same string once a client exists.
     */
    private val ua = userAgent(appContext).also { USER_AGENT = it }

    /**
     * As a network interceptor it runs once per hop, redirects included, so headers and cookies
     * are chosen for the URL of each hop.
     */
    private val cookieInterceptor = Interceptor { chain ->
        val request = chain.request()
        val originalUrl = request.url.toString()

        val reqBuilder = request.newBuilder()
            .header("User-Agent", ua)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "ja,en;q=0.9")

        // Inject our session cookies manually, with a debug line
        val cookieHeader = SessionBridge.cookieHeader(originalUrl)
        // The name count only counts pieces split on ';', e.g. "a=1; b=2" logs names=2.
        if (!cookieHeader.isNullOrBlank()) {
            reqBuilder.header("Cookie", cookieHeader)
            val names = cookieHeader.split(";").size
            Log.d(TAG, "attach Cookie len=${cookieHeader.length} names=$names → ${request.url.encodedPath}")
        } else {
            Log.w(TAG, "No cookies for $originalUrl")
        }

        // Set-Cookie headers are stored under response.request.url, the hop actually sent, so
        // cookies set by a redirect reach the next hop.
        val response = chain.proceed(reqBuilder.build())

        // Store any new Set-Cookie headers
        SessionBridge.absorbSetCookieHeaders(response.request.url.toString(), response.headers("Set-Cookie"))
        response
    }

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(cookieInterceptor) // network-level so redirects are captured
        .dispatcher(Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 8
        })
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Property initializers run first, so ua and USER_AGENT are set before these calls, and no
     * fetch can start before init completes.
     */
    init {
        SessionBridge.ensureAcceptCookies()
        SessionStore.init(appContext)
    }


    /* ------------------------------- HTTP ------------------------------- */

    suspend fun fetchPage(url: String): String = withContext(Dispatchers.IO) {
        // Only page fetches are paced; fetchBytes and fetchBinary send at once.
        requestPacer.acquire()

        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            logRedirectIfAny(url, resp)
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from $url")
            // A missing body becomes an IOException; an empty one decodes to an empty string.
            val bytes = resp.body?.bytes() ?: throw IOException("Empty body")
            decodeHtml(bytes)
        }
    }

    suspend fun fetchBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from $url")
            resp.body?.bytes() ?: throw IOException("Empty body")
        }
    }

    /**
     * A delayMs of zero or less skips the wait. Unlike fetchBytes, a zero-length body is rejected
     * too.
     */
    suspend fun fetchBinary(url: String, referer: String, delayMs: Long = 0): ByteArray = withContext(Dispatchers.IO) {
        if (delayMs > 0) delay(delayMs)
        
        val req = Request.Builder()
            .url(url)
            .header("Referer", referer)
            .build()
            
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from $url")
            val bytes = resp.body?.bytes() ?: throw IOException("Empty body")
            if (bytes.isEmpty()) throw IOException("Empty body from $url")
            bytes
        }
    }


    /* ------------------------------ Session ------------------------------ */

    /** Preflight: fetch profile + basic info and verify login. */
    suspend fun preflight(): PlaydataProfile {
        SessionBridge.logCookieSummary("preflight")
        // Fetch and parse failures propagate to the caller here, whereas isLoggedIn turns them
        // into false.
        val html = fetchPage(PLAYDATA_INDEX_URL)
        val profile = PlaydataIndexParser.parse(
            html = html,
            baseURL = URL(PLAYDATA_INDEX_URL)
        )

        // A missing player name means we are not logged in
        if (profile.profile.playerName == null) {
            throw AuthenticationRequiredException("Not logged in to e-Amusement")
        }

        return profile
    }

    /** Check if we're currently logged in to e-Amusement */
    suspend fun isLoggedIn(): Boolean {
        return try {
            // First check if we have stored session data
            SessionBridge.logCookieSummary("isLoggedIn")
            // With no stored session the check returns false without any network request.
            if (!SessionBridge.hasStoredSession()) {
                Log.d(TAG, "isLoggedIn: no M573SSID in SessionStore")
                return false
            }

            // Content check on the playdata page
            val html = fetchPage(PLAYDATA_INDEX_URL)
            val isContentLoggedIn = PlaydataIndexParser.isLoggedIn(
                html,
                URL(PLAYDATA_INDEX_URL)
            )
            Log.d(TAG, "isLoggedIn content check: $isContentLoggedIn")
            isContentLoggedIn
        } catch (e: Exception) {
            Log.e(TAG, "isLoggedIn check failed", e)
            false
        }
    }

    /* -------------------------------- Helpers -------------------------------- */
    private fun decodeHtml(bodyBytes: ByteArray): String =
        try {
            // A strict decoder throws on bytes that are not UTF-8, so such a page falls back to
            // Shift_JIS.
            Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bodyBytes)).toString()
        } catch (_: Exception) {
            // Unlike the strict UTF-8 path, this conversion substitutes unmappable bytes instead
            // of throwing, so it always yields a string.
            bodyBytes.toString(Charset.forName("Shift_JIS"))
        }

    private fun logRedirectIfAny(requested: String, response: Response) {
        val finalUrl = response.request.url.toString()
        if (finalUrl != requested) {
            Log.w(TAG, "Request ended at different URL: $requested → $finalUrl (code=${response.code})")
            SessionBridge.logCookieSummary("after-redirect")
        }
        // Log each redirect hop via the priorResponse chain
        var r = response.priorResponse
        while (r != null) {
            Log.d(TAG, "redirect hop: ${r.code} ${r.request.url}")
            r = r.priorResponse
        }
    }


    companion object {
        private const val TAG = "EAmuseClient"

        var USER_AGENT: String = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
        private val userAgentRef = AtomicReference<String?>(null)

        /**
         * The first result is cached, so later calls ignore their context. When callers race,
         * compareAndSet keeps whichever value was stored first and all of them return it. If
         * WebSettings throws, the fixed fallback string is used.
         */
        fun userAgent(context: Context): String {
            userAgentRef.get()?.let { return it }

            var result = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"

            try { result = WebSettings.getDefaultUserAgent(context.applicationContext) }
            catch (_: Exception) {}

            userAgentRef.compareAndSet(null, result)

            return userAgentRef.get() ?: result
        }
        
        /**
         * Read on each use: the system property popscoreup.base_url points the app at another
         * host (absent on a phone); every URL the app builds derives from this one.
         */
        val BASE_URL: String
            get() = System.getProperty("popscoreup.base_url") ?: "https://p.eagate.573.jp/game/popn/popn29"
        val PLAYDATA_INDEX_URL: String get() = "$BASE_URL/playdata/index.html"
        /** The site's root, e.g. https://p.eagate.573.jp/ */
        val SITE_ROOT: String get() = URL(BASE_URL).let { "${it.protocol}://${it.authority}/" }
    }
}
