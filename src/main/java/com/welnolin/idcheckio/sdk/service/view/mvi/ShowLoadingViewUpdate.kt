package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Requires a ShowLoadingView action, or invoke throws ClassCastException. isInfinite picks the
 * layout and is kept as isInfinite.
 */
class ShowLoadingViewUpdate(private val action: SdkAction) : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.loadingViewState.copy(
        isLoadingViewDisplayed = true,
        loadingId = if ((action as SdkAction.ShowLoadingView).isInfinite) R.layout.idcheckio_sdk_indeterminate_loading_view else R.layout.idcheckio_sdk_determinate_loading_view,
        isInfinite = action.isInfinite
    )
}
