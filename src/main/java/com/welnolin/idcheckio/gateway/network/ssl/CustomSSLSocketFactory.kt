/*
 * Reports whether a pinned TLS setup exists for the gateway: build requests an X.509
 * CertificateFactory, then logs at WARN that no certificate matches the 'prod' flavor and returns
 * null. Result would pair an SSLSocketFactory with its X509TrustManager, and both are nullable.
 */
package com.welnolin.idcheckio.gateway.network.ssl

import android.content.Context

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

internal object CustomSSLSocketFactory {

    data class Result(
        val sslSocketFactory: SSLSocketFactory?,
        val trustManager: X509TrustManager?
    )

    fun build(context: Context): Result? {
        return try {

            // The factory is created but not stored; getInstance throws CertificateException when
            // no provider offers X.509.
            CertificateFactory.getInstance("X.509")

            LoggingService.writeLog(TAG, "No matching certificate for flavor 'prod'", EnumLogLevel.WARN)
            null
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        } catch (e: KeyStoreException) {
            e.printStackTrace()
            null
        } catch (e: KeyManagementException) {
            e.printStackTrace()
            null
        } catch (e: CertificateException) {
            e.printStackTrace()
            null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    const val TAG = "CustomSSLSocketFactory"
}
