/*
 * Adds a device identifier header to every outgoing request, using a value read once from
 * DeviceUtils when the interceptor is built.
 */
package com.welnolin.idcheckio.gateway.network.interceptor

import android.content.Context
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import okhttp3.Interceptor
import okhttp3.Response

class CustomHeaderInterceptor(val context: Context): Interceptor{

    val key   = "axt_origin-user-device-id"
    /**
     * The !! makes construction throw if no identifier is returned.
     */
    val value: String = DeviceUtils.getIMEI(context)!!

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        request = request.newBuilder()
            .addHeader(key, value)
            .build()

        return chain.proceed(request)
    }
}
