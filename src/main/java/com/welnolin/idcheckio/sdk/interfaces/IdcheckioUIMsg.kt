package com.welnolin.idcheckio.sdk.interfaces

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg

/**
 * UI messages a client can subscribe to (IdcheckioInteraction.UI), each with the engine message
 * [msg] it is raised from. WRONG_SIDE, INVALID_DOCUMENT and INVALID_DOCTYPE are the client names of
 * OCR results (see ClientModule.onMsg).
 */
enum class IdcheckioUIMsg(val msg: EnumMsg) {
    SHOW_FLASH(EnumMsg.SHOW_FLASH),
    HIDE_FLASH(EnumMsg.HIDE_FLASH),
    SHOW_MANUAL_BUTTON(EnumMsg.SHOW_MANUAL_BUTTON),
    HIDE_MANUAL_BUTTON(EnumMsg.HIDE_MANUAL_BUTTON),
    PROMPT_SCAN_VERSO_SKIPABLE(EnumMsg.PROMPT_SCAN_VERSO_SKIPABLE),
    PROMPT_SCAN_VERSO_NON_SKIPABLE(EnumMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE),
    PICTURE_IN_PROGRESS(EnumMsg.PICTURE_IN_PROGRESS),
    IMAGE_BLUR(EnumMsg.IMAGE_BLUR),
    IMAGE_GLARE(EnumMsg.IMAGE_GLARE),
    IMAGE_OK(EnumMsg.IMAGE_OK),
    OCR_FAILED(EnumMsg.OCR_FAILED),
    WRONG_SIDE(EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE),
    INVALID_DOCUMENT(EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT),
    INVALID_DOCTYPE(EnumMsg.OCR_BAD_DOCTYPE)
}
