package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Clears the single-image flag only, the same as ResetAdjustCropState1.
 */
object ResetAdjustCropState2 : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.adjustCropState.copy(
        isSingleImage = false
    )
}
