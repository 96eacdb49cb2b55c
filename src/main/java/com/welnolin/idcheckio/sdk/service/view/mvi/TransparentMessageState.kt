package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Only the custom mask colour changes, to transparent. See MaskMessageState.
 */
object TransparentMessageState : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(maskColor = R.color.idcheckio_sdk_transparent)
    }
}
