package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the eMRTD bottom sheet and keeps all other fields.
 */
object HideEmrtdBottomSheetState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.emrtdState.copy(
        isBottomSheetDisplayed = false
    )
}
