/*
 * Shows a web login page in a WebView and decides when the session can be used. The WebView loads
 * the play-data index URL. After each page on a matching URL finishes, its HTML is read back
 * through JavaScript and passed, with the URL, to tryComplete. The bottom button does the same on
 * demand. tryComplete checks the HTML with the index parser and then snapshots cookies through
 * SessionBridge. A shared AtomicBoolean lets the callback fire at most once across both paths, and
 * the button label shows the latest status.
 */
package com.velsavan.popscoreup.ui

import android.content.Context
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.engine.EAmuseClient
import com.velsavan.popscoreup.engine.SessionBridge
import com.velsavan.popscoreup.engine.parsers.PlaydataIndexParser
import org.json.JSONTokener
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun LoginScreen(onLoginComplete: (Boolean) -> Unit) {
    // Remembered across recompositions, so the page listener and the button share one flag; once
    // it is set, both paths stop early.
    val finished = remember { AtomicBoolean(false) }
    val notLoggedIn = stringResource(R.string.login_status_not_logged_in)
    val cookieMissing = stringResource(R.string.login_status_cookie_missing)
    val loginSuccess = stringResource(R.string.login_status_success)
    val statusPrompt = stringResource(R.string.login_status_prompt)
    // Keyed on the prompt text, so if that resource string changes (for example on a locale
    // change) the status resets to the prompt and any earlier status is dropped.
    val status = remember(statusPrompt) { mutableStateOf(statusPrompt) }
    // Stays null until the factory creates the WebView; the button's fallback branch handles that
    // window.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { context: Context ->
                WebView(context).also { webView ->
                    webViewRef.value = webView
                    SessionBridge.enableForWebView(webView)
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.settings.userAgentString =
                        EAmuseClient.userAgent(context)
                    webView.settings.loadWithOverviewMode = true
                    webView.settings.useWideViewPort = true
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // Ignores callbacks that arrive after completion, and any without a
                            // view or URL.
                            if (finished.get() || view == null || url == null) return
                            // A loose check: any URL containing either substring passes, so the
                            // real decision rests on the HTML check in tryComplete.
                            val logged = url.contains("/game/popn/") || url.contains("eagate")
                            if (!logged) return
                            // evaluateJavascript returns the expression's value JSON-encoded, so
                            // outerHTML arrives as a quoted, escaped string that decodeJsString
                            // unwraps.
                            view.evaluateJavascript(
                                "(function(){return document.documentElement.outerHTML;})()"
                            ) { result ->
                                if (finished.get()) return@evaluateJavascript
                                val html = decodeJsString(result)
                                tryComplete(
                                    finished,
                                    notLoggedIn,
                                    cookieMissing,
                                    loginSuccess,
                                    onLoginComplete,
                                    status,
                                    source = "auto",
                                    html = html,
                                    urlStr = url
                                )
                            }
                        }
                    }
                    webView.loadUrl(EAmuseClient.PLAYDATA_INDEX_URL)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        Button(
            onClick = {
                val webView = webViewRef.value
                if (webView == null) {
                    // With no WebView yet there is no HTML, so the content check is skipped and
                    // the cookie snapshot alone decides.
                    tryComplete(
                        finished,
                        notLoggedIn,
                        cookieMissing,
                        loginSuccess,
                        onLoginComplete,
                        status,
                        source = "manual",
                        html = null,
                        urlStr = null
                    )
                    return@Button
                }
                val finishedUrl = webView.url
                webView.evaluateJavascript(
                    "(function(){return document.documentElement.outerHTML;})()"
                ) { result ->
                    val html = decodeJsString(result)
                    // This path does no finished check of its own; tryComplete begins with one.
                    tryComplete(
                        finished,
                        notLoggedIn,
                        cookieMissing,
                        loginSuccess,
                        onLoginComplete,
                        status,
                        source = "manual",
                        html = html,
                        urlStr = finishedUrl
                    )
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // The label moves from the prompt to not-logged-in, cookie-missing or success as
            // tryComplete sets the status.
            Text(text = status.value)
        }
    }
}

/**
 * Confirms login: if page content is given, checks it is a logged-in page, then
 * snapshots the session cookies from [android.webkit.CookieManager] and requires
 * M573SSID to be present. Completes at most once.
 */
private fun tryComplete(
    finished: AtomicBoolean,
    notLoggedInStatus: String,
    cookieMissingStatus: String,
    loginSuccessStatus: String,
    onLoginComplete: (Boolean) -> Unit,
    status: MutableState<String>,
    source: String,
    html: String?,
    urlStr: String?
) {
    if (finished.get()) return
    if (html != null && urlStr != null) {
        // A malformed URL gives null, which skips the content check rather than failing it,
        // leaving the cookie check to decide.
        val url = try {
            URL(urlStr)
        } catch (_: Exception) {
            null
        }
        // The content check runs only when both the HTML and a parsed URL exist; the manual path
        // with no WebView never reaches it.
        if (url != null && !PlaydataIndexParser.isLoggedIn(html, url)) {
            status.value = notLoggedInStatus
            Log.d("LoginScreen", "tryComplete($source): content not logged in")
            return
        }
    }

    val ok = SessionBridge.snapshotFromCookieManager()
    // The log tag carries the source, for example "login-auto" or "login-manual".
    SessionBridge.logCookieSummary("login-$source")
    if (!ok) {
        status.value = cookieMissingStatus
        Log.w("LoginScreen", "tryComplete($source): no M573SSID after snapshot")
        return
    }

    // compareAndSet lets only one caller complete, even if the auto and manual paths both get
    // here; the other returns without calling back, although its cookie snapshot has already run.
    if (finished.compareAndSet(false, true)) {
        Log.d("LoginScreen", "Login confirmed ($source)")
        status.value = loginSuccessStatus
        onLoginComplete(true)
    }
}

private fun decodeJsString(raw: String?): String? {
    // The text "null", or a blank result, gives null. A script value of null or undefined is
    // returned in that form.
    if (raw.isNullOrBlank() || raw == "null") return null
    return try {
        // Reads one JSON value: a quoted string becomes the unescaped HTML, and any other value,
        // such as a number or object, gives null.
        when (val v = JSONTokener(raw).nextValue()) {
            is String -> v
            else -> null
        }
    } catch (e: Exception) {
        // A parse failure is logged and gives null, so tryComplete skips the content check for
        // that call.
        Log.e("LoginScreen", "Failed to decode evaluateJavascript result", e)
        null
    }
}
