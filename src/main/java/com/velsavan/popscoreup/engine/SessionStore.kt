/*
 * Keeps HTTP cookies in a thread-safe in-memory map and mirrors each change to private
 * SharedPreferences as a JSON array. init must be called first: it stores the application context
 * and loads the saved array, and until then writes stay in memory only. replaceAll and upsert
 * change the map and save it right away, and clear wipes both copies. cookieHeader builds a
 * request Cookie header from the map by matching the domain, path and secure flag.
 */
package com.velsavan.popscoreup.engine

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Minimal cookie store, persisted as JSON in private SharedPreferences.
 */
object SessionStore {

    private const val PREFS = "eamuse_session"
    private const val KEY_COOKIES = "cookies_json"
    private const val TAG = "SessionStore"

    /**
     * JSON field names must stay in step with fromJson, since saved data is read back by the same
     * names.
     */
    data class StoredCookie(
        val name: String,
        val value: String,
        val domain: String,
        val path: String,
        val secure: Boolean,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("name", name)
            .put("value", value)
            .put("domain", domain)
            .put("path", path)
            .put("secure", secure)

        companion object {
            // Name and value are required and throw if missing; domain, path and secure fall back
            // to defaults.
            fun fromJson(obj: JSONObject): StoredCookie = StoredCookie(
                name = obj.getString("name"),
                value = obj.getString("value"),
                domain = obj.optString("domain", "p.eagate.573.jp"),
                path = obj.optString("path", "/"),
                secure = obj.optBoolean("secure", true),
            )
        }
    }

    @Volatile
    private var prefsContext: Context? = null

    /**
     * Keyed by key(), so a cookie with the same name on another domain is kept as a separate
     * entry.
     */
    private val cookies = ConcurrentHashMap<String, StoredCookie>()

    fun init(context: Context) {
        prefsContext = context.applicationContext
        loadFromPrefs()
    }

    fun clear() {
        cookies.clear()
        prefsContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.remove(KEY_COOKIES)
            ?.apply()
        Log.d(TAG, "session cleared")
    }

    /**
     * Replaces the entire store with [newCookies], skipping entries with a blank name or value.
     */
    fun replaceAll(newCookies: List<StoredCookie>) {
        cookies.clear()
        for (c in newCookies) {
            // The rest are still stored; an empty list saves "[]", which wipes the saved cookies.
            if (c.name.isBlank() || c.value.isBlank()) continue
            cookies[key(c)] = c
        }
        persist()
        Log.d(TAG, "replaceAll count=${cookies.size} names=${cookieNames().joinToString()}")
    }

    fun upsert(cookie: StoredCookie) {
        // Unlike replaceAll, a blank value is still stored.
        if (cookie.name.isBlank()) return
        cookies[key(cookie)] = cookie
        persist()
    }

    fun hasSessionCookie(): Boolean {
        // Checks only the name, never the domain or path.
        return cookies.values.any { it.name == SessionBridge.SESSION_COOKIE }
    }

    fun cookieNames(): List<String> =
        cookies.values.map { it.name }.distinct().sorted()

    /** Returns a Cookie header value for the given site URL, or null if nothing applies. */
    fun cookieHeader(url: String): String? {
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            // An unparsable URL yields no header rather than an exception.
            return null
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val path = uri.path.ifEmpty { "/" }
        // A cookie marked secure is sent only to https URLs.
        val secureRequired = uri.scheme.equals("https", ignoreCase = true)

        val matching = cookies.values.filter { c ->
            domainMatches(c.domain, host) &&
                path.startsWith(c.path.ifEmpty { "/" }) &&
                (!c.secure || secureRequired)
        }
        // Entries sharing a name but on different domains collapse to one here; which value
        // survives follows the map's iteration order.
        if (matching.isEmpty()) return null
        // Last writer wins; dedupe by name so we don't emit duplicate names.
        return LinkedHashMap<String, String>()
            .apply { for (c in matching) put(c.name, c.value) }
            .entries
            .joinToString("; ") { "${it.key}=${it.value}" }
    }

    private fun domainMatches(cookieDomain: String, host: String): Boolean {
        val cd = cookieDomain.lowercase(Locale.ROOT).trimStart(*charArrayOf())
        if (cd.isEmpty()) return false
        // Cookie domain "b.c" matches host "b.c" and "a.b.c" but not "xb.c", because a dot is
        // required before the suffix.
        return host == cd || host.endsWith(".$cd")
    }

    /**
     * Domain is lowercased so case variants of one domain share an entry; the path plays no part
     * in the key.
     */
    private fun key(c: StoredCookie): String = "${c.name}|${c.domain.lowercase(Locale.ROOT)}"

    private fun persist() {
        // Before init, nothing is written.
        val ctx = prefsContext ?: return
        val arr = JSONArray()
        for (c in cookies.values) arr.put(c.toJson())
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COOKIES, arr.toString())
            .apply()
    }

    private fun loadFromPrefs() {
        val ctx = prefsContext ?: return
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_COOKIES, null) ?: return
        try {
            val arr = JSONArray(raw)
            // The map is cleared only after the text parses as an array, so unreadable text leaves
            // it as it was.
            cookies.clear()
            for (i in 0 until arr.length()) {
                val c = StoredCookie.fromJson(arr.getJSONObject(i))
                cookies[key(c)] = c
            }
            Log.d(TAG, "loaded ${cookies.size} cookies from prefs")
        } catch (e: Exception) {
            Log.e(TAG, "failed to load session prefs", e)
        }
    }
}
