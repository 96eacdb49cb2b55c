package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Displays the target only; isVisible and the transform values are kept.
 */
internal object HexagoneTargetShown : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.hexagoneTargetState.copy(isDisplay = true)
}
