package com.welnolin.idcheckio.sdk.service.camera

import com.welnolin.idcheckio.sdk.bean.AutoFocusStatus

/**
 * Autofocus loop driven by the engine's START_AUTOFOCUS / STOP_AUTOFOCUS / AUTOFOCUS_STATUS requests.
 */
interface AutoFocusService {
    fun startAutofocus()

    fun stopAutoFocus()

    fun getAutoFocusStatus(): AutoFocusStatus
}
