/*
 * Builds and caches two Retrofit MobileGatewayApi instances, one for production and one for dev,
 * each created the first time api or apiDev is read. Both go through setupApi, which picks the
 * base URL and gets an OkHttp client from setupClient. setupClient configures one of two builders
 * derived from a shared base client, adding custom TLS for dev only, then interceptors and
 * timeouts.
 */
package com.welnolin.idcheckio.gateway.network

import android.content.Context
import com.welnolin.idcheckio.gateway.api.MobileGatewayApi
import com.welnolin.idcheckio.gateway.network.interceptor.BaseUrlInterceptor
import com.welnolin.idcheckio.gateway.network.interceptor.CustomHeaderInterceptor
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.network.ssl.CustomSSLSocketFactory
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.google.gson.Gson
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Singleton
class RetrofitClient @Inject constructor(context: Context) {

    /**
     * Each lazy runs setupApi at most once, so each builder is configured only once; the dev
     * client is built only if apiDev is read.
     */
    private val apiLazy = lazy { setupApi(context, false) }
    private val apiDevLazy = lazy { setupApi(context, true) }
    private var fileLoggingInterceptor: HttpLoggingInterceptor? = null
    private var consoleLoggingInterceptor: HttpLoggingInterceptor? = null
    private val baseClient = OkHttpClient()
    /**
     * newBuilder copies the base client's settings and shares its connection pool and dispatcher,
     * while each builder keeps its own interceptor list.
     */
    private val devClient = baseClient.newBuilder()
    private val prodClient = baseClient.newBuilder()
    private val gsonFactory = GsonConverterFactory.create(Gson())

    private fun getUnsafeOkHttpClient(builder: OkHttpClient.Builder): OkHttpClient {
        try {
            // Use the platform's default trust managers
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers

            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())

            val sslSocketFactory = sslContext.socketFactory

            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)

            return builder.build()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    private fun setupApi(context: Context, isDev: Boolean): MobileGatewayApi {
        val builder = Retrofit.Builder()
        // Gateway base URL: the system property idcheckio.gateway.url, else the configured SDK environment's
        val baseUrl = System.getProperty("idcheckio.gateway.url") ?: when (Idcheckio.environment) {
            SdkEnvironmentInternal.DEMO -> "https://sdk-mobile-gateway-test.vendor.example/rest/"
            SdkEnvironmentInternal.QUALIF -> "https://sdk-mobile-gateway.qualif.vendor.example/rest/"
            SdkEnvironmentInternal.GALLAM -> "https://203.0.113.10:8448/rest/"
            else -> "https://sdk-mobile-gateway.vendor.example/rest/"
        }

        // Retrofit rejects a base URL whose path does not end in a slash, so a value given through
        // the system property must end with one too.
        builder.baseUrl(baseUrl)
        builder.client(setupClient(context, isDev))

        return builder
            .addConverterFactory(gsonFactory)
            .build()
            .create(MobileGatewayApi::class.java)
    }

    private fun setupClient(context: Context, isDev: Boolean = false): OkHttpClient {
        // The builder is changed in place, not copied, so a second call with the same flag would
        // add every interceptor again; the lazies prevent that.
        val okHttpBuilder = if (isDev) devClient else prodClient

        if (isDev) {
            val tlsConfig = CustomSSLSocketFactory.build(context)
            // Custom TLS is applied only when all three parts are present; otherwise the dev
            // client keeps the default TLS settings it inherited from the base client.
            if (tlsConfig != null && tlsConfig.sslSocketFactory != null && tlsConfig.trustManager != null) {
                okHttpBuilder.sslSocketFactory(tlsConfig.sslSocketFactory, tlsConfig.trustManager)
            }
        }

        // Application interceptors run in the order added: headers, then token, then base URL, on
        // each request.
        okHttpBuilder.addInterceptor(CustomHeaderInterceptor(context))
        okHttpBuilder.addInterceptor(TokenAuthInterceptor)
        // updateHost is called on the one shared BaseUrlInterceptor object each time a client is
        // built.
        okHttpBuilder.addInterceptor(BaseUrlInterceptor.apply {
            updateHost()
        })
        // callTimeout caps the whole call at 30 seconds, while the other three limit each connect,
        // read or write step on its own.
        okHttpBuilder.callTimeout(30L, TimeUnit.SECONDS)
        okHttpBuilder.readTimeout(30L, TimeUnit.SECONDS)
        okHttpBuilder.connectTimeout(30L, TimeUnit.SECONDS)
        okHttpBuilder.writeTimeout(30L, TimeUnit.SECONDS)

        consoleLoggingInterceptor?.let {
            okHttpBuilder.addNetworkInterceptor(it)
        }
        fileLoggingInterceptor?.let {
            okHttpBuilder.addNetworkInterceptor(it)
        }

        return okHttpBuilder.build()
    }

    /**
     * lazy's default mode synchronizes this first initialization, so concurrent first reads build
     * only one API.
     */
    val api: MobileGatewayApi
        get() = apiLazy.value
    val apiDev: MobileGatewayApi
        get() = apiDevLazy.value

}
