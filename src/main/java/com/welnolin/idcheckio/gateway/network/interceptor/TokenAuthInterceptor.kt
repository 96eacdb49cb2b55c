/*
 * Adds a Bearer Authorization header to requests that lack the No-Authentication header. A
 * one-time token, when set, takes precedence over the long-lived token and is cleared once it has
 * been sent.
 */
package com.welnolin.idcheckio.gateway.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

object TokenAuthInterceptor : Interceptor {

    private const val HEADER_NO_AUTHENTICATION = "No-Authentication"
    private const val HEADER_AUTHORIZATION = "Authorization"
    var token: String = ""
    var oneTimeToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        var originalRequest = chain.request()

        // The No-Authentication header itself stays on the request.
        if(originalRequest.header(HEADER_NO_AUTHENTICATION) == null) {
            val value = "Bearer ${oneTimeToken ?: token}"
            // When oneTimeToken is set, only its blankness counts: with oneTimeToken "" and token
            // "abc", no header is sent and the one-time token is kept.
            val isBlank = oneTimeToken?.isBlank() ?: token.isBlank()
            if(!isBlank) {
                originalRequest = originalRequest.newBuilder()
                        .addHeader(HEADER_AUTHORIZATION, value)
                        .build()

                oneTimeToken = null
            }
        }

        return chain.proceed(originalRequest)
    }

    fun updateToken(token: String) {
        this.token = token
    }

    fun updateOneTimeToken(token: String) {
        this.oneTimeToken = token
    }
}
