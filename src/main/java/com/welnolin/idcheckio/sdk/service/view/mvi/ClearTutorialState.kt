package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Closes the bottom sheet and drops its pages; the tutorial pager is left as it was.
 */
object ClearTutorialState : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.tutorialState.copy(
            isBottomSheetDisplayed = false,
            arrayBottomSheetTutorial = arrayListOf()
        )
    }
}
