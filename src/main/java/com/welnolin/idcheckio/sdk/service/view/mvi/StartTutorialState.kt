package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Opens the pager at page 0. The button, label and skip flag use the page count, so one page
 * starts with HideTutorial. The bottom sheet is closed and its pages dropped.
 */
object StartTutorialState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.tutorialState.copy(
        isLivenessTutorialDisplayed = true,
        isBottomSheetDisplayed = false,
        nextButtonAction = if (state.tutorialState.arrayTutorial.size == 1)
            SdkAction.HideTutorial
        else
            SdkAction.NextPage,
        nextButtonText = if (state.tutorialState.arrayTutorial.size == 1)
            R.string.idcheckio_sdk_tutorial_start
        else
            R.string.idcheckio_sdk_common_next,
        arrayBottomSheetTutorial = arrayListOf(),
        actualPage = 0,
        isSkipButtonHidden = state.tutorialState.arrayTutorial.size == 1
    )
}
