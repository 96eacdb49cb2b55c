/*
 * CisManager delivers RESULT with an IdcheckioResult and ERROR with an ErrorMsg.
 */
package com.welnolin.idcheckio.sdk.interfaces

/**
 * Events delivered to [IdcheckioInteractionInterface.onIdcheckioInteraction].
 */
enum class IdcheckioInteraction {
    DATA,
    ERROR,
    QUAD,
    RESULT,
    UI,
    UPDATE_CAMERA_LIST
}
