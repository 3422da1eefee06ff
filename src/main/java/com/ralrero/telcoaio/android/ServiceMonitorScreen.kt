/*
 * Service monitor panel in the style of the LAN panels: a run button and no input. serviceChecks
 * requests each page of a fixed list of well-known web services over HTTPS, all at once, and gives
 * one CheckResult per service in list order: the HTTP status or the error, and the time to the
 * response.
 */
package com.ralrero.telcoaio.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Service name and page, in the order they are listed.
 */
internal val monitoredServices = mutableListOf(
    R.string.service_google to "https://www.google.com/",
    R.string.service_cloudflare to "https://www.cloudflare.com/",
    R.string.service_github to "https://github.com/",
    R.string.service_microsoft to "https://www.microsoft.com/",
    R.string.service_apple to "https://www.apple.com/",
    R.string.service_amazon to "https://www.amazon.com/",
    R.string.service_wikipedia to "https://www.wikipedia.org/",
)

private val monitorClient by lazy {
    OkHttpClient.Builder().callTimeout(8L, TimeUnit.SECONDS).build()
}

internal suspend fun serviceChecks(
    services: List<Pair<Int, String>> = monitoredServices,
    client: OkHttpClient = monitorClient,
): List<CheckResult> = coroutineScope {
    services.map { (label, url) ->
        async(Dispatchers.IO) {
            val start = System.nanoTime()
            val detail = try {
                // The body is never read: the status line is the answer.
                client.newCall(Request.Builder().url(url).build()).execute().use { "HTTP ${it.code}" }
            } catch (failure: IOException) {
                failure.localizedMessage ?: failure.javaClass.simpleName
            }
            CheckResult(label, detail, (System.nanoTime() - start) / 1_000_000)
        }
    }.awaitAll()
}

@Composable
fun ServiceMonitorScreen() {
    val context = LocalContext.current
    val report = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    LanRun(action, R.string.run) {
        action.run {
            action.output = serviceChecks().joinToString("\n") { it.display(context) }
            report("", action.output)
        }
    }
}
