package com.welnolin.idcheckio.gateway.network.interceptor

import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.component.Idcheckio
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * This interceptor changes the host of the url before each request
 */
object BaseUrlInterceptor : Interceptor {

    /**
     * Volatile so a host set by updateHost is seen by requests running on other threads.
     */
    @Volatile
    private var host: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        // Until updateHost has run, host is null and requests keep their original URL.
        host?.let {
            // Only the host is replaced. Scheme, path and query of the original URL are kept.
            val newUrl: HttpUrl = originalRequest.url.newBuilder().host(it).build()
            val newRequest: Request = originalRequest.newBuilder().url(newUrl).build()
            return chain.proceed(newRequest)
        }
        return chain.proceed(originalRequest)
    }

    fun updateHost() {
        // The environment is read when this is called, so call it again after the environment
        // changes. Any environment not listed gets the default host; the system property
        // idcheckio.gateway.url, when set, gives the host for every environment.
        host = System.getProperty("idcheckio.gateway.url")?.toHttpUrl()?.host ?: when (Idcheckio.environment) {
            // A host only: the port (8448) stays the one of the base URL.
            SdkEnvironmentInternal.GALLAM -> "172.17.130.112"
            SdkEnvironmentInternal.QUALIF -> "sdk-mobile-gateway.qualif.vendor.example"
            SdkEnvironmentInternal.DEMO -> "sdk-mobile-gateway-test.vendor.example"
            else -> "sdk-mobile-gateway.vendor.example"
        }
    }
}
