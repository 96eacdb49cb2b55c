/*
 * Defines the fixed set of tutorial pages and overlay tips as singletons, each filling shared
 * fields with Android resource ids in its init block. A page keeps contentType at IMAGE unless it
 * sets VIDEO or ERROR_MESSAGE. TutorialPagerAdapter reads contentType to choose an image view, a
 * looping muted video, or no media, then sets the title and message text from titleId and
 * messageId when they are non-null. Step is a separate lookup from string codes to enum constants,
 * and the companion holds a delimiter constant.
 */
package com.welnolin.idcheckio.sdk.service.view

import com.welnolin.idcheckio.sdk.R

sealed class Tutorial{
    enum class ContentType {
        IMAGE,              // tutorial contains a resource as image
        VIDEO,              // tutorial contains a resource as a video
        ERROR_MESSAGE       // tutorial contains a static message in overlay depending on the error
    }

    var messageId: Int? = null   // string resource, tutorial description text
    var resId: Int? = null       // drawable or raw resource, when tutorial step is an image or a video
    var titleId: Int? = null     // string resource, tutorial title text if has
    /**
     * Every object that does not assign this keeps IMAGE, so the adapter shows its resId through
     * the image view.
     */
    var contentType: ContentType = ContentType.IMAGE

    object Face : Tutorial() {
        /**
         * Kotlin runs the base class property initializers before this init block, so these
         * assignments override the null defaults; the object is created on first access. Each
         * subclass is a single object and the fields are var, so any later assignment changes that
         * page for every user.
         */
        init {
            this.resId = R.drawable.idcheckio_sdk_tutorial_center
            this.titleId = R.string.idcheckio_sdk_tutorial_center_title
            this.messageId = R.string.idcheckio_sdk_tutorial_center_content
        }
    }
    object Colors : Tutorial() {
        init {
            this.resId = R.drawable.idcheckio_sdk_tutorial_colors
            this.titleId = R.string.idcheckio_sdk_tutorial_colors_title
            this.messageId = R.string.idcheckio_sdk_tutorial_colors_content
        }
    }
    object Smile : Tutorial() {
        init {
            this.resId = R.drawable.idcheckio_sdk_tutorial_smile
            this.titleId = R.string.idcheckio_sdk_tutorial_smile_title
            this.messageId = R.string.idcheckio_sdk_tutorial_smile_content
        }
    }
    object Speech : Tutorial() {
        init {
            this.resId = R.drawable.idcheckio_sdk_tutorial_speech
            this.titleId = R.string.idcheckio_sdk_tutorial_speech_title
            this.messageId = R.string.idcheckio_sdk_tutorial_speech_content
        }
    }

    object Motion : Tutorial() {
        init {
            // Motion is the only VIDEO page; resId here is a raw resource, which the adapter turns
            // into an android.resource URI and plays looping at volume zero.
            this.contentType = ContentType.VIDEO
            this.resId = R.raw.liveness_motion
            this.titleId = R.string.idcheckio_sdk_tutorial_motion_title
            this.messageId = R.string.idcheckio_sdk_tutorial_motion_content
        }
    }

    /**
     * Nothing shown links these codes to the Tutorial objects; code is the string form used for
     * lookup in fromCode.
     */
    enum class Step(val code: String) {
        FACE("face"),
        COLORS("colors"),
        SMILE("smile"),
        MOTION("motion"),
        SPEECH("speech"),

        MOTION_ERROR_GENERIC("motion-error-generic"),
        MOTION_ERROR_TOO_FAST("motion-error-too-fast"),
        MOTION_ERROR_TOO_SLOW("motion-error-too-slow"),
        MOTION_ERROR_NO_FACE("motion-error-no-face"),

        FACEMATCH_ERROR_TOO_MANY_FACES("facematch-error-too-many-faces")
        ;

        companion object {
            /**
             * Built once from all constants and keyed by code; the codes are distinct, so no entry
             * is overwritten.
             */
            private val map = values().associateBy(Step::code)
            /**
             * Lookup is exact and case-sensitive: fromCode("smile") returns SMILE, while
             * fromCode("SMILE") or an unknown code throws IllegalArgumentException with no message
             * instead of returning null.
             */
            @JvmStatic
            fun fromCode(code: String) = map[code] ?: throw IllegalArgumentException()
        }
    }

    object NfcPermission : Tutorial() {
        init {
            this.resId = R.drawable.ic_activate_nfc
            this.titleId = R.string.idcheckio_sdk_tutorial_nfc_permission_title
            this.messageId = R.string.idcheckio_sdk_tutorial_nfc_permission_content
        }
    }

    object NfcSettings : Tutorial() {
        init {
            this.resId = R.drawable.ic_back_settings
            this.titleId = R.string.idcheckio_sdk_tutorial_settings_title
            this.messageId = R.string.idcheckio_sdk_tutorial_settings_content
        }
    }

    object Emrtd : Tutorial() {
        init {
            this.resId = R.drawable.ic_phone_and_passport
            this.titleId = R.string.idcheckio_sdk_emrtd_prepare_session_android_title
            this.messageId = R.string.idcheckio_sdk_emrtd_prepare_session_android_content
        }
    }

    /**
     * Error messages, shown as an overlay tip.
     */
    object ErrorTurnRightInactive : Tutorial() {
        init {
            // With ERROR_MESSAGE, the adapter's when on contentType falls to its else branch, so
            // no image or video is loaded for these tips even though resId is set.
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_right_inactive
            // No titleId is assigned, so it stays null and the adapter leaves the title view
            // unset.
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_turn_head
        }
    }

    /**
     * The active and inactive variants of each tip share one message and differ only in the
     * drawable.
     */
    object ErrorTurnRightActive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_right_active
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_turn_head
        }
    }

    object ErrorTurtleInactive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_turtle_inactive
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_slowly_turn_head
        }
    }

    object ErrorTurtleActive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_turtle_active
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_slowly_turn_head
        }
    }

    object ErrorEyeInactive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_eye_inactive
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_eyes
        }
    }

    object ErrorEyeActive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_eye_active
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_eyes
        }
    }

    object ErrorCenterFaceActive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_center_face_active
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_center_face
        }
    }

    object ErrorCenterFaceInactive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_center_face_inactive
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_center_face
        }
    }

    object ErrorTooManyFacesActive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_too_many_faces_active
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_single_face
        }
    }

    object ErrorTooManyFacesInactive : Tutorial() {
        init {
            this.contentType = ContentType.ERROR_MESSAGE
            this.resId = R.drawable.idcheckio_sdk_tmd_too_many_faces_inactive
            this.messageId = R.string.idcheckio_sdk_tutorial_tips_single_face
        }
    }

    companion object {
        /**
         * Kept as a compile-time constant on the companion, so it is read as
         * Tutorial.ID_STEPS_DELIMITER without any instance.
         */
        const val ID_STEPS_DELIMITER  = "+"
    }

}
