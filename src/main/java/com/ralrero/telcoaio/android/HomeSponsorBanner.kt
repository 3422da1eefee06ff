/*
 * Shows an opt-in sponsor banner on the home screen inside a locked-down WebView. Consent lives in
 * its own preferences file, and sponsorConsent exposes it as Compose state that follows every
 * change. The banner renders only while consent is on and the lifecycle is resumed. The WebView
 * loads only the fixed sponsor page, lets subresources reach only the A-Ads hosts over HTTPS, and
 * hands user-tapped public HTTPS links to an external app. A main-frame load error turns consent
 * off, which removes the banner, while placementAvailable separately fetches a small remote config
 * and checks that it approves the sponsor page. A width check, that availability flag loaded
 * asynchronously and a click flag decide whether a label and the WebView appear, and the view's
 * click callback hides the banner while that remembered state lives.
 */
package com.ralrero.telcoaio.android

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

private const val consentKey = "allow_aads"
private const val placementConfigUrl = "https://www.sponsor-site.example/android-ad-placement.json"
const val sponsorPage = "https://www.sponsor-site.example/android-sponsor"
/**
 * Upper bound on the placement config body; placementAvailable reads one byte more than this so
 * that an oversized body can be detected.
 */
private const val sponsorMaxBytes = 4096

/**
 * With no redirects or retries, only the configured URL itself can answer, and the whole call is
 * capped at five seconds.
 */
private val configClient by lazy {
    OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(5L, TimeUnit.SECONDS)
        .build()
}

private fun adPreferences(context: Context) =
    context.getSharedPreferences("sponsor_privacy", Context.MODE_PRIVATE)

fun setSponsorConsent(context: Context, enabled: Boolean) {
    adPreferences(context).edit().putBoolean(consentKey, enabled).apply()
}

@Composable
fun sponsorConsent(): Boolean {
    val context = LocalContext.current
    val preferences = remember(context) { adPreferences(context) }
    val consent = remember(preferences) {
        mutableStateOf(preferences.getBoolean(consentKey, false))
    }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            consent.value = preferences.getBoolean(consentKey, false)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Re-read after registering so that a change made between the initial read and the
        // registration is not missed.
        consent.value = preferences.getBoolean(consentKey, false)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return consent.value
}

fun approvedSponsorConfig(body: String): Boolean = try {
    val config = JSONObject(body)
    // Comparing opt() results with == requires a real JSON boolean true and the exact page string,
    // so a string "true" or a missing key gives false.
    config.opt("enabled") == true && config.opt("page") == "/android-sponsor"
} catch (e: JSONException) {
    false
}

internal suspend fun placementAvailable(): Boolean = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(placementConfigUrl).build()
    try {
        configClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext false
            // peekBody reads at most sponsorMaxBytes + 1 bytes, so getting 4097 bytes means the
            // body was longer than allowed and it is rejected.
            val bytes = response.peekBody(sponsorMaxBytes + 1L).bytes()
            bytes.size <= sponsorMaxBytes &&
                approvedSponsorConfig(String(bytes, Charsets.UTF_8))
        }
    } catch (e: IOException) {
        false
    }
}

/**
 * Accepts only HTTPS on port 443 with no user name or password; an unparsable URL gives null.
 */
private fun secureUrl(url: String): HttpUrl? = url.toHttpUrlOrNull()?.takeIf {
    it.isHttps && it.port == 443 && it.username.isEmpty() && it.password.isEmpty()
}

fun allowedSponsorResource(url: String, mainFrame: Boolean): Boolean {
    if (url == sponsorPage) return true
    if (mainFrame) return false
    val resource = secureUrl(url) ?: return false
    val host = resource.host
    return host == "a-ads.com" || host.endsWith(".a-ads.com") ||
        host == "aads.com" || host.endsWith(".aads.com")
}

fun sponsorClickDestination(url: String): Boolean {
    val destination = secureUrl(url) ?: return false
    val host = destination.host
    return host.contains('.') && !host.endsWith(".local") &&
        !host.endsWith(".localhost") && !host.all { it.isDigit() || it == '.' }
}

/**
 * Sponsor banner for the home screen. Shows nothing without consent, while the lifecycle is not
 * resumed, when there is less than 320dp of width, the placement is not available, the sponsor has
 * already been clicked, or no WebView provider is installed.
 */
@Composable
fun HomeSponsorBanner() {
    if (!sponsorConsent()) return
    // Reading the lifecycle as state recomposes on pause and resume, and leaving composition
    // releases the AndroidView, whose onRelease destroys the WebView.
    val active = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
        .isAtLeast(Lifecycle.State.RESUMED)
    if (!active) return
    BoxWithConstraints(
        Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // At a 300dp max width the block returns before any state is produced, so no availability
        // check runs and nothing is drawn.
        if (maxWidth < 320.dp) return@BoxWithConstraints

        // The flag starts false, so the banner stays hidden until placementAvailable() returns
        // true. With no keys, the producer runs once per entry into composition.
        val available by produceState(false) { value = placementAvailable() }
        // The sponsor view's click callback sets this flag. The next recomposition then takes the
        // early return, which removes the AndroidView and runs its onRelease.
        var sponsorClicked by remember { mutableStateOf(false) }
        // The sponsor view is a WebView, so a WebView provider is required.
        if (!available || sponsorClicked || WebView.getCurrentWebViewPackage() == null) return@BoxWithConstraints

        // Read here, since the Column's scope hides the constraints' receiver.
        val width = maxWidth
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.sponsor_label), style = MaterialTheme.typography.labelSmall)
            // The failure callback clears consent, which makes sponsorConsent return false on the
            // next recomposition and removes the banner. On release the WebView is stopped, its
            // client replaced and the view destroyed.
            AndroidView(
                factory = { context ->
                    createSponsorView(context, { setSponsorConsent(context, false) }) { sponsorClicked = true }
                },
                modifier = Modifier.size(
                    width = width,
                    height = sponsorHeight(width.value).dp
                ),
                onReset = null,
                onRelease = { view ->
                    view.stopLoading()
                    view.webViewClient = WebViewClient()
                    view.destroy()
                },
                update = { },
            )
        }
    }
}

/**
 * Keeps the 320 x 100 proportion of the sponsor page at any width.
 */
internal fun sponsorHeight(width: Float) = width * 100f / 320f

@SuppressLint("SetJavaScriptEnabled")
internal fun createSponsorView(context: Context, failed: () -> Unit, clicked: () -> Unit): WebView =
    WebView(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        settings.apply {
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            domStorageEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                // Block every request outside the sponsor page and the A-Ads hosts.
                val url = request.url.toString()
                return if (allowedSponsorResource(url, request.isForMainFrame)) {
                    null
                } else {
                    // An empty 403 response stands in for each blocked request, so it never
                    // reaches the network.
                    WebResourceResponse(
                        "text/plain", "UTF-8", 403, "Forbidden",
                        emptyMap(), ByteArrayInputStream(ByteArray(0))
                    )
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Returning false lets the WebView load its own sponsor page.
                if (request.isForMainFrame && url == sponsorPage) return false

                // Open only a user-initiated, external HTTPS destination.
                if (request.hasGesture() && sponsorClickDestination(url)) {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                        )
                    } catch (_: ActivityNotFoundException) {
                    }
                    clicked()
                    // The click is consumed even if no app can open it, so the link never loads
                    // inside the banner.
                    return true
                }
                // A main-frame navigation to anything but the sponsor page is always blocked here,
                // since allowedSponsorResource refuses it.
                return !allowedSponsorResource(url, request.isForMainFrame)
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures clear consent; a failed subresource leaves the banner
                // in place.
                if (request.isForMainFrame) failed()
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                if (request.isForMainFrame) failed()
            }
        }
        loadUrl(sponsorPage)
    }
