package com.welnolin.idcheckio.sdk.interfaces

/**
 * Quality verdict of a captured image (ProtobufUtils.parseResults).
 */
enum class ImageStatus {
    QUALITY_OK,
    NO_MRZ_FOUND,
    INVALID_MRZ,
    UNEXPECTED_DOCUMENT_TYPE,
    QUALITY_ERROR_BLUR,
    QUALITY_ERROR_GLARE,
    QUALITY_NOT_VERIFIED
}
