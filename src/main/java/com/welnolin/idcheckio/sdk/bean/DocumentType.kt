package com.welnolin.idcheckio.sdk.bean

/**
 * Type of document to capture, with the [profile] of parameters it accepts.
 * The names are sent to the engine as ZmqProtobuf.eDocumentType names (BANK_CHECK as "CHECK"), and
 * the ordinals are the values of the XML attribute idcheckio_docType. LIVENESS and SELFIE stay
 * among the first ten (ParametersUtils.checkParameters).
 */
enum class DocumentType(val profile: Profile) {
    DISABLED(Profile.OTHERS),
    ID(Profile.ID),
    LIVENESS(Profile.LIVENESS),
    SELFIE(Profile.BASIC),
    BANK_CHECK(Profile.BASIC),
    MRZ(Profile.MRZ),
    VEHICLE_REGISTRATION(Profile.VEHICLE_REGISTRATION),
    CREDIT_CARD(Profile.CREDIT_CARD),
    A4(Profile.OTHERS),
    PHOTO(Profile.PHOTO)
}
