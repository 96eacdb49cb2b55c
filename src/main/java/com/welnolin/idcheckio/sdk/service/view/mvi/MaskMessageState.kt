package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Only the message background changes, to the liveness mask colour.
 */
object MaskMessageState : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(backgroundColorRes = R.color.idcheckio_sdk_liveness_message_mask)
    }
}
