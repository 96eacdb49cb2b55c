package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the adjust crop screen only. All other crop fields are kept.
 */
object EmptyAdjustCropState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.adjustCropState.copy(
        isAdjustCropDisplayed = false
    )
}
