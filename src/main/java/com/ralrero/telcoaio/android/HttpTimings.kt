/*
 * OkHttp event listener that times the phases of a call in nanoseconds: DNS lookup, TCP connect,
 * TLS handshake and time to first byte (request headers sent to response headers begun). A phase
 * that did not happen, such as TLS on plain HTTP or a reused connection, stays null; after
 * redirects the last hop's values remain.
 */
package com.ralrero.telcoaio.android

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response

class HttpTimings : EventListener() {
    @Volatile var dns: Long? = null
        private set
    @Volatile var tcp: Long? = null
        private set
    @Volatile var tls: Long? = null
        private set
    @Volatile var ttfb: Long? = null
        private set
    private var dnsStart = 0L
    private var connectStart = 0L
    private var tlsStart = 0L
    private var requestStart = 0L

    override fun dnsStart(call: Call, domainName: String) { dnsStart = System.nanoTime() }
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) { dns = System.nanoTime() - dnsStart }
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { connectStart = System.nanoTime() }

    // The TCP phase ends where the TLS handshake begins.
    override fun secureConnectStart(call: Call) {
        tlsStart = System.nanoTime()
        tcp = tlsStart - connectStart
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) { tls = System.nanoTime() - tlsStart }
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        if (tls == null) tcp = System.nanoTime() - connectStart
    }

    override fun requestHeadersStart(call: Call) { requestStart = System.nanoTime() }
    override fun responseHeadersStart(call: Call) { ttfb = System.nanoTime() - requestStart }
}
