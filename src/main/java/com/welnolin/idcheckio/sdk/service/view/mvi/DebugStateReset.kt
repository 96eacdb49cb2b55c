package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Reset only turns debug off; other debug fields keep their values.
 */
internal object DebugStateReset : (SdkState) -> State {
    override fun invoke(p1: SdkState): State {
        return p1.debugState.copy(isMaskDisplayed = false)
    }
}
