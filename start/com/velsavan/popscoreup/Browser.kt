package com.velsavan.popscoreup

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.velsavan.popscoreup.engine.EAmuseClient
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.PlayerSite

/**
 * Plays the browser's part for LoginScreen under Robolectric, whose WebView loads nothing: signs
 * in at the stand-in's login path, puts the cookie it got into the CookieManager, fetches the page
 * LoginScreen opened and hands it to the WebView's own callbacks, so LoginScreen's code decides.
 */
object Browser {
    /** Signs in at the stand-in's login path and leaves its cookie in the CookieManager. */
    fun signInCookie(site: PlayerSite): String {
        val login = URL(site.loginUrl()).openConnection() as HttpURLConnection
        val cookie = login.getHeaderField("Set-Cookie")
        login.disconnect()
        CookieManager.getInstance().setCookie(EAmuseClient.SITE_ROOT, cookie)
        return cookie
    }

    fun signIn(site: PlayerSite, webView: WebView) {
        val cookie = signInCookie(site)
        val shadow = shadowOf(webView)
        val page = URL(shadow.lastLoadedUrl).openConnection() as HttpURLConnection
        // A Cookie request header carries only name=value, so the "; Path=/" attribute is cut off.
        page.setRequestProperty("Cookie", cookie.substringBefore(';'))
        val html = page.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        page.disconnect()

        // onPageFinished runs first: evaluateJavascript is expected to be called there, and the
        // callback read below is null until it has been.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        // evaluateJavascript hands the page back as a JSON string literal.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(html))
    }

    /**
     * Depth-first; returns the first WebView found, or null when the tree has none.
     */
    fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
