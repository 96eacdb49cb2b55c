package com.welnolin.idcheckio.sdk.interfaces

import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult

/**
 * Extracted data message
 */
data class DataMsg(val result: IdcheckioResult) : IdcheckioMsg()
