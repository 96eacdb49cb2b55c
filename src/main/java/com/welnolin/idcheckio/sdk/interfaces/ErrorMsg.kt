package com.welnolin.idcheckio.sdk.interfaces

import java.io.Serializable

/**
 * Error message
 */
data class ErrorMsg(val type: IdcheckioError, val code: Int? = null, val message: String?) : Serializable
