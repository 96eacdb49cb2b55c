/*
 * Fifteen error kinds with no code or text of their own; CisManager raises ONLINE_ERROR,
 * NO_INTERNET_ACCESS and EMRTD_SESSION_FAILED inside an ErrorMsg.
 */
package com.welnolin.idcheckio.sdk.interfaces

/**
 * Kind of error carried by an [ErrorMsg].
 */
enum class IdcheckioError {
    ALREADY_INITIALIZING,
    ALREADY_RUNNING,
    CHIP_DETECTION_TIMEOUT,
    CHIP_DISAPPEARED,
    EMRTD_SESSION_FAILED,
    INCOMPATIBLE_PARAMETERS,
    INTERNAL_ERROR,
    INVALID_LICENSE_FILE,
    MISSING_LICENSE_FILE,
    NETWORK_ERROR,
    NFC_DISABLED,
    NOT_ACTIVATED,
    NO_CAMERA,
    NO_INTERNET_ACCESS,
    ONLINE_ERROR
}
