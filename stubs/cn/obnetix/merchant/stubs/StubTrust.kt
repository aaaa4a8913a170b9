/*
 * Stands in for the backend's public TLS certificate and the CA that would sign it: one
 * self-signed certificate for 127.0.0.1, made once per JVM, which the JVM is then made to trust
 * next to the platform CAs. A trust store file holding both is written and named in the
 * javax.net.ssl.trustStore properties (read by every OkHttpClient the app builds, including the raw
 * OkHttpClient() of lockTable), and the default SSLContext / HttpsURLConnection factory use it too.
 */
package cn.obnetix.merchant.stubs

import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

internal object StubTrust {
    private const val PASSWORD = "merchant-stub"

    private val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("merchant-stub")
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("localhost")
        .build()

    /** 服务端握手用的证书。 */
    val serverCertificates: HandshakeCertificates =
        HandshakeCertificates.Builder().heldCertificate(certificate).build()

    init {
        // The platform CAs are whatever the JVM trusts now (a trust store written by an earlier
        // stand-in in this JVM included).
        val platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        platform.acceptedIssuers.forEachIndexed { i, ca -> store.setCertificateEntry("ca-$i", ca) }
        store.setCertificateEntry("merchant-stub", certificate.certificate)
        val file = File.createTempFile("merchant-stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
