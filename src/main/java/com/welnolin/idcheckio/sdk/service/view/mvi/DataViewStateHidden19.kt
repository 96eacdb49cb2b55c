package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the data view and leaves its popup field unchanged.
 */
internal object DataViewStateHidden19 : (SdkState) -> State {
    override fun invoke(p1: SdkState) = p1.dataViewState.copy(isPopupDisplayed = false)
}
