package com.welnolin.idcheckio.sdk.interfaces.cis

/**
 * The CIS operations reported to [CISInterface].
 */
enum class CISEnum {
    CREATE_FOLDER,
    CREATE_DOCUMENT,
    CHECK_DOCUMENT,
    GET_TASK,
    ADD_ATTACHMENT,
    START_LIVENESS,
    START_EMRTD,
    UPDATE_DOCUMENT,
    UNKNOWN
}
