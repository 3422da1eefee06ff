/*
 * Unit checks of the probe helpers, run under Robolectric so string resources resolve. They cover
 * ping output parsing, host checks and public-address rules, ping statistics and grades,
 * speed-test grading with partial results, and the run lifecycle of ProbeToolsModel. Most tests
 * call plain functions. The last one runs the model on real threads and uses until to pump the
 * main looper so that work posted there gets done.
 */
package com.ralrero.telcoaio.android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProbeRulesTest {
    /**
     * Supplies the strings that speed reports and the model read.
     */
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun parsesPingOutputs() {
        // A reply line gives REPLY with the replying address and its time in ms, so 0.030 becomes
        // 0.03.
        assertEquals(Echo(EchoKind.REPLY, "127.0.0.1", 0.03),
            parseProbeEcho("PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.030 ms\n", 0))
        val loss = "\n--- 192.0.2.9 ping statistics ---\n1 packets transmitted, 0 received, +1 errors, 100% packet loss\n"
        // With the second argument 1 and full loss, the "From" line decides the kind: time to live
        // exceeded gives HOP, unreachable gives UNREACHABLE, each with the sender's address.
        assertEquals(Echo(EchoKind.HOP, "192.0.2.1"), parseProbeEcho("From 192.0.2.1 icmp_seq=1 Time to live exceeded$loss", 1))
        assertEquals(Echo(EchoKind.UNREACHABLE, "192.0.2.1"), parseProbeEcho("From 192.0.2.1 icmp_seq=1 Destination Host Unreachable$loss", 1))
        // With no reply and no "From" line, the result is a TIMEOUT with no address.
        assertEquals(Echo(EchoKind.TIMEOUT), parseProbeEcho("PING 192.0.2.9 (192.0.2.9) 56(84) bytes of data.\n$loss", 1))
        // With 2, non-empty output becomes the IOException message without its trailing newline,
        // and empty output gives "ICMP exit 2".
        for ((output, message) in listOf("ping: socket: Operation not permitted\n" to "ping: socket: Operation not permitted", "" to "ICMP exit 2")) {
            try { parseProbeEcho(output, 2); fail() } catch (e: IOException) { assertEquals(message, e.message) }
        }
    }

    @Test fun checksHostsAndPublicAddresses() {
        // Brackets and surrounding spaces are stripped from an IPv6 literal, and the trailing root
        // dot is stripped from a name.
        assertEquals("::1", probeHost(" [::1] "))
        assertEquals("example.com", probeHost("example.com."))
        // The rejected inputs are: empty, an illegal character, an incomplete dotted quad, a
        // 64-character label (one over DNS's 63), and a name of 2 + 260 = 262 characters (over
        // 255).
        for (bad in listOf("", "bad host!", "1.2.3", "a".repeat(64) + ".com", "x." + "a.".repeat(130))) {
            try { probeHost(bad); fail(bad) } catch (e: InputError) { assertEquals(R.string.invalid_host, e.resource) }
        }
        assertTrue(listOf("8.8.4.4", "100.128.0.1", "172.32.0.1", "2606:4700::1").all(::publicProbeIp))
        // Private, loopback, link-local, documentation, benchmarking, multicast and other reserved
        // ranges of both families are refused, and so is a name that is not an IP literal.
        assertFalse(listOf("0.1.2.3", "10.1.1.1", "127.0.0.1", "100.64.0.1", "169.254.1.1", "172.16.0.1", "192.168.1.1",
            "192.0.2.1", "192.88.99.1", "198.18.0.1", "198.51.100.1", "203.0.113.1", "224.0.0.1",
            "2001:db8::1", "2001:1::1", "2002::1", "3fff::1", "fe80::1", "::1", "example.com").any(::publicProbeIp))
    }

    @Test fun summarisesPings() {
        val values = listOf(5.0, 1.0, 4.0, 2.0, 3.0)
        // The sorted values are 1 to 5: P0 gives 1, P50 gives 3 and P95 gives 5. An empty list
        // gives null.
        assertEquals(listOf(1.0, 3.0, 5.0), listOf(0, 50, 95).map { percentile(values, it) })
        assertNull(percentile(emptyList(), 50))
        // Consecutive differences in the given order are 4, 3, 2 and 1, and 10 / 4 = 2.5. A single
        // value has no difference, so it gives null.
        assertEquals(2.5, pingJitter(values)!!, 1e-9)
        assertNull(pingJitter(listOf(1.0)))
        // With the other two fixed, the third argument alone takes a 10 ms case from A+ to C, D
        // and F at 2, 5 and 10. A null first argument gives F.
        assertEquals(listOf("A+", "B", "D", "C", "D", "F", "F"), listOf(
            quality(10.0, null, 0.0), quality(45.0, 6.0, 0.0), quality(150.0, 40.0, 1.0),
            quality(10.0, 1.0, 2.0), quality(10.0, 1.0, 5.0), quality(10.0, 1.0, 10.0), quality(null, null, 0.0)))
    }

    /**
     * Builds phase n with three equal latency samples. Phase 0 carries no rate.
     */
    private fun stage(n: Int, ms: Double, rate: Double? = 50.0, timedOut: Boolean = false) =
        SpeedReading(n, if (n == 0) null else rate, listOf(ms, ms, ms), 1.0, 100, true, timedOut)

    @Test fun gradesBloatBands() {
        // Loaded latency rises by 4 to 250 ms over a 10 ms idle, and each rise lands in the next
        // grade band.
        val grades = listOf(4.0, 29.0, 45.0, 99.0, 150.0, 250.0).map { SpeedResult(stage(0, 10.0), stage(1, 10 + it), stage(2, 10.0)).quality!! }
        assertEquals(listOf("A+", "A", "B", "C", "D", "F"), grades.map { it.grade })
        // direction names the phase with the larger rise: here phase 1, and in the 12 versus 20
        // case below, phase 2. With no rise, bloat is 0 and direction is null.
        assertEquals(1, grades[0].direction)
        assertEquals(SpeedGrade(0.0, "A+", null), SpeedResult(stage(0, 10.0), stage(1, 8.0), stage(2, 8.0)).quality)
        assertEquals(2, SpeedResult(stage(0, 10.0), stage(1, 12.0), stage(2, 20.0)).quality!!.direction)
        // One sample plus a null is too little data: no grade, a partial result, and the
        // insufficient note in the report.
        val few = SpeedResult(stage(0, 10.0), stage(1, 12.0).copy(latency = listOf(1.0, null)), stage(2, 20.0))
        assertNull(few.quality)
        assertTrue(few.isPartial)
        assertTrue(speedReport(app, SpeedProfile.FULL, emptyMap(), few).contains(app.getString(R.string.speed_insufficient)))
    }

    // A timed-out upload gives a timeout note, a failed one a partial note; the download still counts.
    @Test fun notesPartialAndTimedOutSpeedTests() = runBlocking {
        // In each case the upload either waits 2 s or throws, while the download returns normally.
        for ((failure, note) in listOf<Pair<suspend () -> Unit, Int>>(suspend { delay(2_000) } to R.string.speed_timeout, suspend { throw IOException("reset") } to R.string.speed_partial)) {
            // Every deadline here is at most 1 s, so the 2 s wait always outlasts them.
            val result = CloudflareSpeedTest(listOf(SpeedTier(1000, 1)), 3, SpeedDeadlines(200, 1_000, 300, 600)) { upload, _ ->
                if (upload) failure()
                val now = System.nanoTime()
                // The download rate checked below equals this sample's third value, 0.4.
                CloudflareSample(1.0, 20.0, 0.4, now, now)
            }.run {}
            assertEquals(0.4, result.download.rate!!, 1e-9)
            assertNull(result.upload.rate)
            assertTrue(result.isPartial)
            // timedOut must be true only for the waiting case.
            assertEquals(note == R.string.speed_timeout, result.timedOut)
            // The map keys 0, 1 and 2 hold the idle, download and upload readings.
            val report = speedReport(app, SpeedProfile.QUICK, mapOf(0 to result.idle, 1 to result.download, 2 to result.upload), result)
            assertTrue(report, report.contains(app.getString(note)))
        }
    }

    // Starting again supersedes the running ping: only the newer run records; stop records a partial report.
    @Test fun newerRunWinsAndStopRecordsPartial() {
        val model = ProbeToolsModel(app)
        val records = mutableListOf<Pair<String, String>>()
        model.start("ping", "127.0.0.1", 2, false, SpeedProfile.QUICK) { d, r -> records += d to r }
        model.start("ping", "127.0.0.2", 0, false, SpeedProfile.QUICK) { d, r -> records += d to r }
        until { !model.running }
        assertEquals(listOf("127.0.0.2"), records.map { it.first })
        assertTrue(model.report.startsWith("127.0.0.2 (127.0.0.2)"))
        model.start("ping", "127.0.0.1", 2, false, SpeedProfile.QUICK) { d, r -> records += d to r }
        // Waits for two sent pings, then stops in the middle of the run.
        until { model.sent >= 2 }
        model.stop { d, r -> records += d to r }
        assertEquals("127.0.0.1", records.last().first)
        // Stopping records the partial report with the cancelled line appended at the end.
        assertTrue(records.last().second.endsWith("\n" + app.getString(R.string.cancelled)))
        assertFalse(model.running)
    }

    /**
     * Polls for at most 20 s; check throws IllegalStateException when time runs out. Each round
     * moves Robolectric's main-looper clock 100 ms so delayed posts run, then sleeps so background
     * threads can progress.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
