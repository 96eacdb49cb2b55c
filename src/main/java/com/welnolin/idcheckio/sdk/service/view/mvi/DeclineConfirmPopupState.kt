/*
 * Reducer for declining the confirm popup; it hides it exactly as accepting does.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal object DeclineConfirmPopupState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.dataViewState.copy(isPopupDisplayed = false)
}
