/*
 * Maps each scan and liveness feedback state to the two Android resource ids a view needs to show
 * it: a string resource for the text and a drawable resource for the icon. Each constant passes
 * both ids to the constructor, which stores them in final fields that getMsgId and getIconId read
 * back, so the mapping is fixed when the class loads and cannot change at run time.
 */
package com.welnolin.idcheckio.sdk.service.view;

import com.welnolin.idcheckio.sdk.R;

/**
 * Constant order sets ordinal() and the order of values(), so inserting or moving a constant
 * shifts the ordinal of every constant after it; any code that stores or compares ordinals would
 * then see different states.
 */
public enum EnumMessageView {
    DISPLAY_APPERTURE(R.string.idcheckio_sdk_scan_apperture, R.drawable.idcheckio_sdk_apperture_tint),
    DISPLAY_MRZ(R.string.idcheckio_sdk_scan_mrz, R.drawable.idcheckio_sdk_mrz_tint),
    /**
     * Uses the same icon as DISPLAY_MRZ and differs only in its text, so code that must tell the
     * two apart has to compare the constant or the message id, not the icon id.
     */
    DISPLAY_NO_MRZ(R.string.idcheckio_sdk_scan_no_mrz, R.drawable.idcheckio_sdk_mrz_tint),
    DISPLAY_MOTION(R.string.idcheckio_sdk_scan_motion, R.drawable.idcheckio_sdk_motion_tint),

    // error messages and warnings
    OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE(R.string.idcheckio_sdk_scan_wrong_side, R.drawable.idcheckio_sdk_verso_tint),
    /**
     * This constant and OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT below reuse the MRZ icon of the display
     * messages, so only their text marks them as errors.
     */
    REJECTED_DOCUMENT(R.string.idcheckio_sdk_error_rejected, R.drawable.idcheckio_sdk_mrz_tint),
    FALCON_NETWORK_RECO_LATER_GENERIC(R.string.idcheckio_sdk_liveness_reco_later, R.drawable.idcheckio_sdk_info_tint),
    FALCON_NETWORK_RECO_LATER_SATURATED(R.string.idcheckio_sdk_liveness_reco_later_saturated, R.drawable.idcheckio_sdk_info_tint),
    FALCON_NETWORK_ABORTED_TOKEN(R.string.idcheckio_sdk_liveness_aborted_token, R.drawable.idcheckio_sdk_info_tint),
    OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT(R.string.idcheckio_sdk_invalid, R.drawable.idcheckio_sdk_mrz_tint),
    SHOW_ZOOM(R.string.idcheckio_sdk_scan_zoom, R.drawable.idcheckio_sdk_zoom_tint),
    IMAGE_BLUR(R.string.idcheckio_sdk_scan_blur, R.drawable.idcheckio_sdk_blur_tint),
    IMAGE_GLARE(R.string.idcheckio_sdk_scan_glare, R.drawable.idcheckio_sdk_glare_tint),

    // liveness messages
    LIVENESS_QA_ACQUIRING_DATA(R.string.idcheckio_sdk_liveness_qa_analysis, R.drawable.idcheckio_sdk_info_tint),
    LIVENESS_QA_TOO_BLUR(R.string.idcheckio_sdk_liveness_qa_blur, R.drawable.idcheckio_sdk_face_blur_tint),
    LIVENESS_QA_WRONG_EXPOSURE(R.string.idcheckio_sdk_liveness_qa_wrong_exposure, R.drawable.idcheckio_sdk_warning_tint),
    LIVENESS_QA_EXPOSURE_SIDE(R.string.idcheckio_sdk_liveness_qa_exposure_side, R.drawable.idcheckio_sdk_warning_tint),
    LIVENESS_QA_ROLLING_INTENSITY(R.string.idcheckio_sdk_liveness_qa_rolling_intensity, R.drawable.idcheckio_sdk_warning_tint),
    /**
     * LIVENESS_QA_MOTION_ABORT_LOSTFACE repeats this exact text and icon pair, so losing the face
     * during the motion check shows the same message as finding no face.
     */
    LIVENESS_QA_FACE_DETECTION(R.string.idcheckio_sdk_liveness_qa_no_face, R.drawable.idcheckio_sdk_error_tint),
    LIVENESS_QA_TOO_MANY_FACES(R.string.idcheckio_sdk_liveness_qa_multiple_faces, R.drawable.idcheckio_sdk_too_many_faces_tint),
    LIVENESS_QA_FACE_TOO_SMALL(R.string.idcheckio_sdk_liveness_qa_face_small, R.drawable.idcheckio_sdk_zoom_tint),
    LIVENESS_QA_FACE_TOO_BIG(R.string.idcheckio_sdk_liveness_qa_face_big, R.drawable.idcheckio_sdk_warning_tint),
    LIVENESS_QA_NOT_CENTERED(R.string.idcheckio_sdk_liveness_qa_not_centered, R.drawable.idcheckio_sdk_warning_tint),
    LIVENESS_QA_MOTION(R.string.idcheckio_sdk_liveness_qa_be_still, R.drawable.idcheckio_sdk_info_tint),
    LIVENESS_QA_MOTION_TURN_HEAD_RIGHT(R.string.idcheckio_sdk_liveness_qa_motion_turn_right, R.drawable.idcheckio_sdk_face_rotation_right_tint),
    LIVENESS_QA_MOTION_TURN_HEAD_BACK(R.string.idcheckio_sdk_liveness_qa_motion_turn_back, R.drawable.idcheckio_sdk_face_rotation_center_tint),
    LIVENESS_QA_MOTION_ABORT_TOOBIG(R.string.idcheckio_sdk_liveness_qa_motion_too_big, R.drawable.idcheckio_sdk_warning_tint),
    LIVENESS_QA_MOTION_ABORT_LOSTFACE(R.string.idcheckio_sdk_liveness_qa_no_face, R.drawable.idcheckio_sdk_error_tint),
    /**
     * Same pair as LIVENESS_QA_TOO_BLUR, so blur during the motion check is shown the same way as
     * blur in the earlier checks.
     */
    LIVENESS_QA_MOTION_ABORT_TOOBLURY(R.string.idcheckio_sdk_liveness_qa_blur, R.drawable.idcheckio_sdk_face_blur_tint),
    LIVENESS_QA_MOTION_ABORT_TRANSLATE(R.string.idcheckio_sdk_liveness_qa_motion_trans_not_rot, R.drawable.idcheckio_sdk_face_rotation_center_tint),
    LIVENESS_QA_SECURE_WAIT(R.string.idcheckio_sdk_liveness_qa_analysis, R.drawable.idcheckio_sdk_info_tint),
    LIVENESS_QA_ENV_TOO_BRIGHT(R.string.idcheckio_sdk_liveness_qa_too_bright, R.drawable.idcheckio_sdk_warning_tint),
    LIVENESS_QA_SCREEN_BRIGHTNESS_TOO_LOW(R.string.idcheckio_sdk_liveness_qa_screen_bright, R.drawable.idcheckio_sdk_warning_tint);


    private final int msgId;
    /**
     * Boxed Integer, so it could hold null if a constant passed null; every constant declared
     * above passes a drawable id, so getIconId returns a non-null value for each of them.
     */
    private final Integer iconId;

    /**
     * Enum constructors are implicitly private, so only the constants above can create values of
     * this type.
     */
    EnumMessageView(int msgId, Integer iconId) {
        this.msgId = msgId;
        this.iconId = iconId;
    }

    public final Integer getIconId() {
        return iconId;
    }

    public final int getMsgId() {
        return msgId;
    }
}
