package com.welnolin.idcheckio.sdk.interfaces.result

/**
 * Validity of an analysed document.
 */
enum class DocumentStatus {
    UNKNOWN,
    VALID,
    INVALID
}
