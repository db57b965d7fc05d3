/*
 * install builds one trust manager that first asks the platform's default trust manager. Only when
 * the platform rejects the chain does it compare the leaf certificate's SHA-256 fingerprint with
 * the one stored in shared preferences, storing it when none is stored yet. An SSLContext built on
 * that manager becomes both the process default and HttpsURLConnection's default socket factory,
 * so install must run before the connections it should cover. resetHomeTrust removes the stored
 * fingerprint, so the next rejected certificate is pinned anew.
 */
package com.ralsaren.nativeplayer

import android.content.Context
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Process-wide TLS trust: the system's CAs, and else the home server's own self-signed certificate,
 * pinned by its SHA-256 fingerprint the first time it is met and kept until resetHomeTrust.
 */
object RalsaRenTls {
    /**
     * The same preferences file that MainActivity uses.
     */
    private const val PREFS = "ralsaren_native"
    private const val KEY_HOME_CERTIFICATE = "home_certificate_sha256"

    fun install(context: Context) {
        val app = context.applicationContext
        val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                system.checkClientTrusted(chain, authType)

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                try {
                    system.checkServerTrusted(chain, authType)
                } catch (error: CertificateException) {
                    // Only the leaf certificate is hashed; the fingerprint is 64 lowercase hex
                    // characters.
                    val fingerprint = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                        .joinToString("") { "%02x".format(it) }
                    // Synchronized so two first connections cannot pin two different certificates.
                    synchronized(this) {
                        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        val pinned = prefs.getString(KEY_HOME_CERTIFICATE, null)
                        if (pinned == null) {
                            prefs.edit().putString(KEY_HOME_CERTIFICATE, fingerprint).apply()
                            DiagnosticsStore.event(app, "home trust pinned · ${chain[0].subjectX500Principal.name}")
                        } else if (pinned != fingerprint) {
                            // A different certificate rethrows the platform's rejection, which
                            // fails the handshake.
                            throw error
                        }
                    }
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        SSLContext.setDefault(tls)
        // HttpsURLConnection's default factory is set separately from the SSLContext default.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    fun resetHomeTrust(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_HOME_CERTIFICATE).apply()
    }
}
