/*
 * Runs a suspending call on the given dispatcher and returns its outcome as a ResultWrapper rather
 * than throwing. Failures are logged and mapped: IOException to NetworkError, HttpException to
 * GenericError with its status code, and anything else to GenericError with no code or message.
 */
package com.welnolin.idcheckio.gateway.network.helper

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * wrap a suspending API [apiCall] call
 * and returns the same response wrapped into
 * [ResultWrapper] object
 *
 */
suspend fun <T : Any?> safeApiCall(dispatcher: CoroutineDispatcher, apiCall: suspend () -> T): ResultWrapper<T> {
    return withContext(dispatcher) {
        try {
            ResultWrapper.Success(apiCall.invoke())
        } catch (throwable: Throwable) {
            // A Throwable that is not an Exception is logged without it.
            LoggingService.writeLog("NetworkHelper", "safeApiCall : an error occurred", EnumLogLevel.ERROR, throwable as? Exception)
            when (throwable) {
                is IOException -> ResultWrapper.NetworkError
                is HttpException -> ResultWrapper.GenericError(code = throwable.code())
                else -> ResultWrapper.GenericError(null, null)
            }
        }
    }
}
