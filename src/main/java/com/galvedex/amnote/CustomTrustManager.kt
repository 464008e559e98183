/*
 * Builds trust managers from an in-memory key store that holds only the bundled root certificate.
 * trustManagers is the factory's full array, and trustManager is its first X509TrustManager, for
 * TLS clients that need both.
 */
package com.galvedex.amnote

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trusts the servers whose chain ends in the root certificate shipped as raw/isrgrootx1.
 */
class CustomTrustManager(context: Context) {
    val trustManagers: Array<TrustManager>
    val trustManager: X509TrustManager

    init {
        val certificate = context.resources.openRawResource(R.raw.isrgrootx1).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty store; entries can be set only after the store is
            // loaded.
            load(null, null)
            setCertificateEntry("isrgrootx1", certificate)
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        trustManagers = factory.trustManagers
        trustManager = trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
