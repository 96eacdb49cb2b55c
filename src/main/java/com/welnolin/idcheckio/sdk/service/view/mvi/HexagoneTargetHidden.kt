package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Also clears isVisible, so after showing again a transform is needed to mark a face.
 */
internal object HexagoneTargetHidden : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.hexagoneTargetState.copy(isDisplay = false, isVisible = false)
}
