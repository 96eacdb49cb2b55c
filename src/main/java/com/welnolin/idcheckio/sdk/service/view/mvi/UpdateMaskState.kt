package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * The action must be UpdateMask; its quad replaces the mask quad, and visibility is
 * unchanged.
 */
class UpdateMaskState(private val action: SdkAction) : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.maskState.copy(
        quad = (action as SdkAction.UpdateMask).quad
    )
}
