/*
 * Hides the loading view only; loadingId and isInfinite keep what ShowLoadingViewUpdate set.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetLoadingViewState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.loadingViewState.copy(
        isLoadingViewDisplayed = false
    )
}
