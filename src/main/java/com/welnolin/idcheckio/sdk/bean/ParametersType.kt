package com.welnolin.idcheckio.sdk.bean

/**
 * Value type of a capture parameter (EnumParameters, EnumExtraParameters).
 */
enum class ParametersType {
    BOOLEAN,
    CONFIRMATION_TYPE,
    EXTRACTION,
    FEEDBACK_LEVEL,
    FILE_SIZE,
    FORCEABLE,
    INTEGER,
    INTEGRITY_CHECK,
    LANGUAGE,
    ORIENTATION,
    SDK_ENVIRONMENT,
    STRING
}
