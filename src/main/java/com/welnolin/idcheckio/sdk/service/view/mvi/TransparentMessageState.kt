package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Only the message background changes, to transparent. See MaskMessageState.
 */
object TransparentMessageState : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(backgroundColorRes = R.color.idcheckio_sdk_transparent)
    }
}
