/*
 * Reducer that hides the debug mask; other debugState fields keep their values.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal object DebugStateReset : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.debugState.copy(isMaskDisplayed = false)
    }
}
