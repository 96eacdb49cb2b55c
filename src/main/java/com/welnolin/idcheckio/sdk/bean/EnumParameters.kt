/*
 * Lists configurable parameters, each with its ParametersType, a general default and optional
 * overrides keyed by document type. getSpecialDefaultValue looks up an override by DocumentType's
 * string form and returns null when there is none, so it never applies defaultValue itself.
 */
package com.welnolin.idcheckio.sdk.bean

/**
 * [Internal] Enum parameters
 * @property type [ParametersType] value
 * @property defaultValue Default value
 * @property specialDefaultValue Special default value map
 */
enum class EnumParameters(val type: ParametersType, val defaultValue: Any?, val specialDefaultValue: SpecialDefaultValue? = null) {
    /**
     * Landscape unless the document type string is LIVENESS or SELFIE, which both map to portrait.
     */
    ORIENTATION(
        ParametersType.ORIENTATION,
        Orientation.LANDSCAPE,
        SpecialDefaultValue.Builder()
            .addToMap( "LIVENESS",  Orientation.PORTRAIT )
            .addToMap( "SELFIE",  Orientation.PORTRAIT )
            .build()
    ),
    CONFIRM_TYPE(
        ParametersType.CONFIRMATION_TYPE,
        ConfirmationType.NONE
    ),
    /**
     * HD is off by default and on only for PHOTO.
     */
    USE_HD(
        ParametersType.BOOLEAN,
        false,
        SpecialDefaultValue.Builder()
            .addToMap( "PHOTO",  true )
            .build()
    ),
    SCAN_BOTH_SIDES(
        ParametersType.FORCEABLE,
        Forceable.DISABLED
    ),
    INTEGRITY_CHECK(
        ParametersType.INTEGRITY_CHECK,
        IntegrityCheck.none()
    ),
    SIDE_1_EXTRACTION(
        ParametersType.EXTRACTION,
        Extraction(DataRequirement.DISABLED, FaceDetection.DISABLED)
    ),

    SIDE_2_EXTRACTION(
        ParametersType.EXTRACTION,
        Extraction(DataRequirement.DISABLED, FaceDetection.DISABLED)
    );

    /**
     * Example: ORIENTATION with a type whose toString is SELFIE gives PORTRAIT, while CONFIRM_TYPE
     * gives null because it has no override map.
     */
    fun getSpecialDefaultValue(type: DocumentType) = specialDefaultValue?.specialCases?.get(type.toString())
}
