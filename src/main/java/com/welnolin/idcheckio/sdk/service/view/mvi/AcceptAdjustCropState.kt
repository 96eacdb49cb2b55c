package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the adjust crop screen only, the same as EmptyAdjustCropState.
 */
object AcceptAdjustCropState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.adjustCropState.copy(
        isAdjustCropDisplayed = false
    )
}
