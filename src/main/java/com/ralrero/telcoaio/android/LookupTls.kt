/*
 * Builds an SSLSocketFactory for diagnostic connections that hands each server certificate chain
 * to a callback. If the platform does not yield exactly one extended trust manager, the JVM
 * default factory is returned instead, and the callback is not wired in.
 */
package com.ralrero.telcoaio.android

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

// Wraps the platform trust manager so the server chain can be recorded while still being validated.
fun diagnosticTlsFactory(record: (Array<X509Certificate>) -> Unit): SSLSocketFactory {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the system's default trust anchors.
    factory.init(null as KeyStore?)
    val trustManager = factory.trustManagers.filterIsInstance<X509ExtendedTrustManager>()
        .singleOrNull() ?: return SSLSocketFactory.getDefault() as SSLSocketFactory
    val context = SSLContext.getInstance("TLS")
    // Null key managers mean no client certificate is offered, and a null SecureRandom selects the
    // default source.
    context.init(null, arrayOf<TrustManager>(RecordingTrustManager(trustManager, record)), null)
    return context.socketFactory
}
