package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Clears the single-image flag only. All other crop fields are kept.
 */
object ResetAdjustCropState1 : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.adjustCropState.copy(
        isSingleImage = false
    )
}
