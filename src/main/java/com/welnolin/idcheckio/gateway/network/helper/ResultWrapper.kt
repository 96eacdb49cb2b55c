/*
 * Three outcomes of a network call: a value, an error with an optional HTTP code and message, or a
 * network failure.
 */
package com.welnolin.idcheckio.gateway.network.helper

/**
 * wrapper API result into sealed class
 */
sealed class ResultWrapper<out T> {
    data class Success<out T>(val value: T) : ResultWrapper<T>()
    data class GenericError(val code: Int? = null, val message: String? = null) : ResultWrapper<Nothing>()
    object NetworkError : ResultWrapper<Nothing>()
}
