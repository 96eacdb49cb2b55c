/*
 * Reducer that hides the manual button, copying manualButtonState with only that flag changed.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal object ManualButtonHidden : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.manualButtonState.copy(isManualButtonDisplayed = false)
    }
}
