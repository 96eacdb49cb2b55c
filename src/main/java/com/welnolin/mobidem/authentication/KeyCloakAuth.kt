/*
 * Fetches tokens from a Keycloak token endpoint by posting form-encoded requests through OkHttp,
 * either exchanging an authorization code or renewing with a refresh token. The HTTP client is
 * built once in the constructor, as a default-trust client, a pinned client or a plain client with
 * a pass-through interceptor. Each request first stores the caller's callback in one shared field,
 * then enqueues with this object as the OkHttp callback. Results go to whichever callback is
 * stored when they arrive, so two overlapping requests both report to the later one.
 */
package com.welnolin.mobidem.authentication

import java.net.MalformedURLException
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.FormBody
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * MalformedURLException comes from parsing the token URL when certificates are not ignored; the
 * other two come from building the SSL context when they are.
 */
open class KeyCloakAuth @Throws(
    MalformedURLException::class,
    KeyManagementException::class,
    NoSuchAlgorithmException::class
) constructor(
    private val keyCloakConfig: KeyCloakConfig,
    ignoreCertificate: Boolean,
    pinCertificate: Boolean
) : Callback {

    /**
     * ignoreCertificate wins over pinCertificate, which is read only when ignoreCertificate is
     * false; the token URL is parsed only in that branch.
     */
    private val client = if (ignoreCertificate) configureToIgnoreCertificate() else {
        // init URL to get host.
        val url = URL(keyCloakConfig.keycloakUrlToken)

        // OkHttp accepts the connection when any certificate in the served chain matches one of
        // the three pins; hosts other than the token URL host are not pinned.
        if (pinCertificate) {
            // Pin the certificate hashes of the token endpoint host.
            val pinner = CertificatePinner.Builder()
                .add(
                    url.host,
                    "sha256/xBo71BjR8TVWEhJMmA7c0BfG/aSwbnuCZFcn8prPvWo="
                )
                .add(
                    url.host,
                    "sha256/M80DNjZ1Y474YgynFaBWsQabVy7QFmhE0nDBoiMmQhw="
                )
                .add(
                    url.host,
                    "sha256/vgnb1i6VucBinBmEWk8CbByZY+R4y7XUOzNrhqkbP60="
                )
                .build()

            OkHttpClient.Builder().certificatePinner(pinner).build()
        } else {
            OkHttpClient.Builder().addInterceptor(LoggingInterceptor()).build()
        }
    }

    /**
     * Null until the first request, and each request overwrites it; while it is null, onResponse
     * closes responses and onFailure drops errors.
     */
    private var responseCallback: Callback? = null

    /**
     * Get the tokens from the code provided.
     */
    @Throws(KeyCloakException::class)
    open fun getAccessTokenWithCode(code: String?, callback: Callback?) {
        // apply returns the non-null code, so the elvis branch runs only for a null code; nothing
        // is then sent and the stored callback is left unchanged.
        code?.apply {
            setResponseCallback(callback)

            // Body for the authorization_code grant: client secret and id, the code itself and the
            // configured redirect URI.
            val builder: FormBody.Builder = FormBody.Builder()
                .add(REQUEST_DATA_CLIENT_SECRET, keyCloakConfig.keycloakSecret)
                .add(REQUEST_DATA_CLIENT_ID, keyCloakConfig.keycloakResource)
                .add(REQUEST_DATA_GRANT_TYPE, "authorization_code")
                .add(REQUEST_DATA_CODE, this)
                .add(REQUEST_DATA_REDIRECT_URI, keyCloakConfig.uriRedirect)

            val body: RequestBody = builder.build()

            // Build the request.
            val map: Map<String, String> = mapOf(Pair("Content-Type", CONTENT_TYPE))
            val request = Request.Builder()
                .headers(map.toHeaders())
                .url(keyCloakConfig.keycloakUrlToken)
                .post(body)
                .build()

            // enqueue returns at once; network errors do not throw here but arrive later on an
            // OkHttp thread through onFailure or onResponse of this object.
            client.newCall(request).enqueue(this@KeyCloakAuth)

        } ?: run {
            throw KeyCloakException("Code isn't initialize, can't request the token.")
        }
    }

    /**
     * Get the tokens from the refresh token and the username provided.
     */
    open fun refreshAccessTokenWithRefresh(token: String, username: String, callback: Callback?) {
        // The callback is stored before the call is enqueued, so the response cannot reach the
        // previous callback.
        setResponseCallback(callback)

        // Set the body.
        val builder: FormBody.Builder = FormBody.Builder()
            .add(REQUEST_DATA_CLIENT_ID, keyCloakConfig.keycloakResource)
            .add(REQUEST_DATA_GRANT_TYPE, REQUEST_REFRESH_TOKEN)
            .add(REQUEST_DATA_BROKER, keyCloakConfig.keycloakRealm)
            .add(REQUEST_DATA_CLIENT_SECRET, keyCloakConfig.keycloakSecret)
            .add(REQUEST_DATA_USERNAME, username)
            .add(REQUEST_REFRESH_TOKEN, token)

        // grant_type is refresh_token, and the token is sent under a field of the same name,
        // together with the realm as broker, the client credentials and the username.
        val body: RequestBody = builder.build()

        val map: Map<String, String> = mapOf(Pair("Content-Type", CONTENT_TYPE))

        // Build the request.
        val request = Request.Builder()
            .headers(map.toHeaders())
            .url(keyCloakConfig.keycloakUrlToken)
            .post(body)
            .build()

        client.newCall(request).enqueue(this@KeyCloakAuth)

    }


    /**
     * Interceptor added to the client when the certificate isn't pinned; each request is passed through unchanged.
     */
    open inner class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            // An OkHttp interceptor must call proceed to continue the chain; returning its
            // response as is leaves request and reply untouched.
            return chain.proceed(request)
        }
    }

    /**
     * Exception thrown when we call internal functions without the correct parameters.
     */
    open inner class KeyCloakException(message: String) : Exception(message)

    /* ---------------------------------------------------------------------------------------------
     * Set / Get methods.
     * ----------------------------------------------------------------------------------------- */
    open fun setResponseCallback(callback: Callback?) {
        responseCallback = callback
    }

    /* ---------------------------------------------------------------------------------------------
     * Callback methods.
     * ----------------------------------------------------------------------------------------- */
    override fun onFailure(call: Call, e: IOException) {
        // With no stored callback the failure is ignored.
        responseCallback?.onFailure(call, e)
    }

    /**
     * A stored callback takes ownership of the response and must close it itself.
     */
    override fun onResponse(call: Call, response: Response) {
        // Without a callback the response is closed here, as nobody else will.
        responseCallback?.onResponse(call, response) ?: response.close()
    }

    /**
     * Method to build the client used to call keycloak without certificate pinning,
     * relying on the platform's default certificate and host name checks.
     */
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    private fun configureToIgnoreCertificate(): OkHttpClient {
        // Initialising with a null KeyStore loads the platform's default trust anchors.
        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        // first throws NoSuchElementException if the factory returns no X509TrustManager.
        val defaultTrustManager = trustManagerFactory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()
        val trustManagers: Array<TrustManager> = arrayOf(defaultTrustManager)


        val sslContext = SSLContext.getInstance("SSL")
        // No key managers are passed, so no client certificate is offered; trust decisions come
        // from the default trust manager alone.
        sslContext.init(null, trustManagers, SecureRandom())
        val sslSocketFactory = sslContext.socketFactory

        val builder = OkHttpClient.Builder()

        // OkHttp requires the trust manager alongside the socket factory; the hostname verifier is
        // left at OkHttp's default.
        builder.sslSocketFactory(sslSocketFactory, defaultTrustManager)
        return builder.build()
    }

    companion object {
        private const val CONTENT_TYPE = "application/x-www-form-urlencoded"

        /* ---------------------------------------------------------------------------------------------
        * Constants of programs.
        * ----------------------------------------------------------------------------------------- */
        private const val TAG = "KeyCloakAuth"

        /* ---------------------------------------------------------------------------------------------
        * Keys of http request
        * ----------------------------------------------------------------------------------------- */
        // Data.
        private const val REQUEST_DATA_CLIENT_SECRET = "client_secret"
        private const val REQUEST_DATA_CLIENT_ID = "client_id"
        private const val REQUEST_DATA_GRANT_TYPE = "grant_type"
        private const val REQUEST_DATA_CODE = "code"
        private const val REQUEST_DATA_REDIRECT_URI = "redirect_uri"
        private const val REQUEST_DATA_BROKER = "broker"
        private const val REQUEST_DATA_USERNAME = "username"
        private const val REQUEST_DATA_SCOPE = "scope"

        // Other.
        private const val REQUEST_REFRESH_TOKEN = "refresh_token"
    }
}
