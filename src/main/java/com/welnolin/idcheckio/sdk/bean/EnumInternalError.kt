package com.welnolin.idcheckio.sdk.bean

/**
 * Internal error causes, sent as ErrorMsg.code with IdcheckioError.INTERNAL_ERROR.
 */
enum class EnumInternalError(val code: Int) {
    SEQUENCER_START_FAILED(1),
    LICENSE_SERVER_ERROR(2),
    TAKE_PICTURE_FAILED(3),
    LIVENESS_FINALIZE_FAILED(4)
}
