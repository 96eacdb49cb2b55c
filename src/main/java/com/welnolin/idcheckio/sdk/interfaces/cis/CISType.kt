package com.welnolin.idcheckio.sdk.interfaces.cis

/**
 * Document type sent to the gateway as "type" when a document is created (DocumentRequest).
 */
enum class CISType {
    ID,
    IBAN,
    ADDRESS_PROOF,
    VEHICLE_REGISTRATION,
    LIVENESS,
    SELFIE,
    OTHER
}
