/*
 * Renders a home-screen sponsor banner in Compose. A width check, an availability flag loaded
 * asynchronously and a click flag decide whether a label and a fixed-size WebView appear, and the
 * view's click callback hides the banner while that remembered state lives.
 */
package com.ralrero.telcoaio.android

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Sponsor banner for the home screen. Shows nothing when there is less than
 * 320dp of width, the placement is not available, the sponsor has already
 * been clicked, or no WebView provider is installed.
 */
@Composable
internal fun HomeSponsorBanner() {
    BoxWithConstraints {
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

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.sponsor_label), style = MaterialTheme.typography.labelSmall)
            // On release the WebView is stopped, its client replaced and the
            // view destroyed.
            AndroidView(
                factory = { context -> createSponsorView(context) { sponsorClicked = true } },
                modifier = Modifier.size(width = 320.dp, height = 100.dp),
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
