/*
 * Plain checks of three sponsor helpers. approvedSponsorConfig accepts a config only when
 * "enabled" is the JSON boolean true and "page" matches. allowedSponsorResource limits what the
 * web view may load. sponsorClickDestination decides which clicked links may be opened.
 */
package com.ralrero.telcoaio.android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SponsorTest {
    @Test fun placementConfigMustApproveTheExactPage() {
        assertEquals(
            listOf(true, false, false, false, false),
            listOf(
                """{"enabled":true,"page":"/android-sponsor"}""",
                """{"enabled":"true","page":"/android-sponsor"}""",
                """{"enabled":true,"page":"/other"}""",
                """{"enabled":true}""",
                "not json",
            ).map(::approvedSponsorConfig),
        )
    }

    @Test fun webViewLoadsOnlyThePageAndAdHostsOverHttps() {
        // With the second argument true, only the sponsor page passes, and the same ad URL is
        // refused.
        assertEquals(true, allowedSponsorResource(sponsorPage, true))
        assertEquals(false, allowedSponsorResource("https://a-ads.com/x", true))
        assertEquals(
            listOf(true, true, true, false, false, false, false, false),
            listOf(
                "https://a-ads.com/x", "https://static.a-ads.com/x.js", "https://aads.com/",
                "http://a-ads.com/", "https://a-ads.com:8443/", "https://user:pw@a-ads.com/",
                "https://evil-a-ads.com/", "https://aads.com.evil.example/",
            ).map { allowedSponsorResource(it, false) },
        )
    }

    @Test fun clicksOpenOnlyPublicHttpsNames() {
        // localhost, .local and .localhost names, a raw IP literal and unparsable text are all
        // refused.
        assertEquals(
            listOf(true, false, false, false, false, false, false),
            listOf(
                "https://shop.example.com/deal", "http://shop.example.com/", "https://localhost/",
                "https://printer.local/", "https://app.localhost/", "https://93.184.216.34/", "nonsense",
            ).map(::sponsorClickDestination),
        )
    }
}
