package com.welnolin.idcheckio.sdk.bean.message

/**
 * Every constant belongs to exactly one MsgType, which groupBy uses to select messages; changing a
 * constant's type moves it into another group.
 */
enum class EnumMsg(val msgType: MsgType) {

    // Result of process iteration
    // OBJECT MSG: PROCESS_RESULT BYTES MSG: PROCESSING_RESULT
    PROCESSING_RESULT(MsgType.RESULT),

    // Result of NFC iteration
    // OBJECT MSG: NFC_PROCESS_RESULT BYTES MSG: NFC_PROCESSING_RESULT
    NFC_RESULT(MsgType.RESULT),

    // Advancement data of processus
    DATA(MsgType.UI),
    QUAD(MsgType.UI),

    // Clear last data displayed from GUI
    CLEAR(MsgType.UI),
    DISPLAY_MOTION(MsgType.UI),

    // export initialization spinner state
    SHOW_INITIALIZATION_SPINNER(MsgType.UI),
    HIDE_INITIALIZATION_SPINNER(MsgType.UI),

    // show loading image to the user
    SHOW_LOADING_SPINNER(MsgType.UI),
    HIDE_LOADING_SPINNER(MsgType.UI),
    SHOW_ZOOM(MsgType.UI),
    HIDE_ZOOM(MsgType.UI),
    SHOW_FLASH(MsgType.UI),
    HIDE_FLASH(MsgType.UI),

    // Image Quality
    IMAGE_BLUR(MsgType.UI),
    IMAGE_GLARE(MsgType.UI),
    IMAGE_OK(MsgType.UI),

    // OCR Conditional
    OCR_FAILED(MsgType.UI),
    OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE(MsgType.UI),
    OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT(MsgType.UI),

    // Enable / disable logo and help button
    HIDE_MASK(MsgType.UI),
    ENABLE_LOGO(MsgType.UI),

    // Recommended that a picture of the document will be taken later because network unavailable
    FALCON_NETWORK_RECO_LATER_GENERIC(MsgType.UI),

    // Recommended that a picture of the document will be taken later because all threads were saturated during transmission
    FALCON_NETWORK_RECO_LATER_SATURATED(MsgType.UI),

    // Can't send the pictures taken because the token given is not valid anymore
    FALCON_NETWORK_ABORTED_TOKEN(MsgType.UI),

    // Hide validate button
    HIDE_CONFIRM(MsgType.UI),

    // Picture in progess
    PICTURE_IN_PROGRESS(MsgType.UI),

    // Show scanner animation
    SHOW_SCANNER_ANIMATION(MsgType.UI),

    // Hide scanner animation
    HIDE_SCANNER_ANIMATION(MsgType.UI),

    // Same for the manual mode
    SHOW_MANUAL_BUTTON(MsgType.UI),
    HIDE_MANUAL_BUTTON(MsgType.UI),

    OCR_CHECKSUM_KO(MsgType.UI),   // if the returned doctype is accepted, but some checksums are wrong
    OCR_BAD_DOCTYPE(MsgType.UI),   // The received document is not valid

    LIVENESS_RESET(MsgType.UI), //reset the liveness steps

    LIVENESS_QA_ACQUIRING_DATA(MsgType.UI),
    LIVENESS_QA_TOO_BLUR(MsgType.UI),
    LIVENESS_QA_WRONG_EXPOSURE(MsgType.UI),
    LIVENESS_QA_EXPOSURE_SIDE(MsgType.UI),
    LIVENESS_QA_ROLLING_INTENSITY(MsgType.UI),
    LIVENESS_QA_FACE_DETECTION(MsgType.UI),
    LIVENESS_QA_TOO_MANY_FACES(MsgType.UI),
    LIVENESS_QA_FACE_TOO_SMALL(MsgType.UI),
    LIVENESS_QA_FACE_TOO_BIG(MsgType.UI),
    LIVENESS_QA_NOT_CENTERED(MsgType.UI),
    LIVENESS_QA_MOTION(MsgType.UI),
    LIVENESS_QA_SECURE_WAIT(MsgType.UI),
    LIVENESS_QA_ENV_TOO_BRIGHT(MsgType.UI),
    LIVENESS_QA_MOTION_ABORT_TOOBIG(MsgType.UI),
    LIVENESS_QA_MOTION_ABORT_LOSTFACE(MsgType.UI),
    LIVENESS_QA_MOTION_ABORT_TOOBLURY(MsgType.UI),
    LIVENESS_QA_MOTION_ABORT_TRANSLATE(MsgType.UI),
    LIVENESS_QA_TURN_HEAD_RIGHT(MsgType.UI),
    LIVENESS_QA_TURN_HEAD_BACK(MsgType.UI),
    LIVENESS_QA_SCREEN_BRIGHTNESS_TOO_LOW(MsgType.UI),

    PROMPT_SCAN_VERSO_SKIPABLE(MsgType.UI), //prompt that displays the Back Side of the document (skipable)
    PROMPT_SCAN_VERSO_NON_SKIPABLE(MsgType.UI), //prompt that displays the Back Side of the document (NON skipable)

    START_TOUCH_SCREEN(MsgType.UI),
    STOP_TOUCH_SCREEN(MsgType.UI),

    START_COLORS(MsgType.UI),
    LIVENESS_TUTORIAL(MsgType.UI),
    DIALOG(MsgType.UI),
    END_COLORS(MsgType.UI),

    CUSTOM_MESSAGE(MsgType.UI),
    CUSTOM_BUTTON(MsgType.UI),
    COLOR(MsgType.UI),

    DEBUG_QUAD(MsgType.UI),
    FACE_LOCATION(MsgType.UI),
    CAMERA_VIEW_TRANSFORM(MsgType.UI),
    ADJUST_CROP(MsgType.UI),
    DEBUG_MASK(MsgType.UI),
    DEBUG_TEXT(MsgType.UI),

    DISPLAY_PROGRESS_BAR(MsgType.UI),
    HIDE_PROGRESS_BAR(MsgType.UI),

    /**
     * Also typed UI, so it falls in the UI group rather than the NFC group.
     */
    CHIP_FOUND(MsgType.UI),

    /**
     * Typed UI rather than NFC, so groupBy(MsgType.NFC) leaves it out while NFC_BACK below is
     * included.
     */
    NFC_BACK_PRESSED(MsgType.UI),

    // Sensors
    START_SENSOR(MsgType.SENSOR),
    /**
     * START_SENSOR and STOP_SENSOR make up the whole SENSOR group.
     */
    STOP_SENSOR(MsgType.SENSOR),

    // Camera
    STOP_PREVIEW(MsgType.CAMERA),
    AUTOFOCUS_STATUS(MsgType.CAMERA),
    START_PREVIEW(MsgType.CAMERA),
    START_CAPTURE(MsgType.CAMERA),
    START_VIDEO(MsgType.CAMERA),
    STOP_VIDEO(MsgType.CAMERA),
    TAKE_PICTURE(MsgType.CAMERA),
    START_AUTOFOCUS(MsgType.CAMERA),
    STOP_AUTOFOCUS(MsgType.CAMERA),
    CAMERA_REQUEST(MsgType.CAMERA),
    SEND_PREVIEW_FRAME(MsgType.CAMERA),

    /**
     * The lock and unlock requests are typed CAMERA, so they are grouped with the other camera
     * commands.
     */
    LOCK_AE(MsgType.CAMERA),
    LOCK_AWB(MsgType.CAMERA),
    UNLOCK_AE(MsgType.CAMERA),
    UNLOCK_AWB(MsgType.CAMERA),


    // Network
    NETWORK_EVENT(MsgType.NETWORK),
    /**
     * With NETWORK_EVENT, these form the whole NETWORK group.
     */
    NETWORK_MESSAGE(MsgType.NETWORK),
    NETWORK_REQUEST(MsgType.NETWORK),

    // Msg route
    FINALIZE(MsgType.BROADCAST),
    /**
     * FINALIZE and FINALIZE_FAILED are the only BROADCAST constants, so groupBy(MsgType.BROADCAST)
     * yields exactly these two.
     */
    FINALIZE_FAILED(MsgType.BROADCAST),

    // NFC
    NFC_BACK(MsgType.NFC),
    NFC_READY_TO_START(MsgType.NFC),
    NFC_ACTIVITY_READY(MsgType.NFC),

    START_NFC(MsgType.NFC),
    STOP_NFC(MsgType.NFC),
    NFC_MESSAGE(MsgType.NFC),
    NFC_ERROR(MsgType.NFC);

   companion object {
      /**
       * Returns matching constants in declaration order, or an empty list when none has that type;
       * values() builds a fresh array on each call.
       */
      fun groupBy(msgType: MsgType): List<EnumMsg> = values().filter { it.msgType == msgType }
      }

    }
