package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Opens at page 0. The button, label and isLastPage use the incoming page count, so one page
 * starts with HideTutorial. The list is then emptied.
 */
object StartTutorialState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.tutorialState.copy(
        isVisible = true,
        isImageModeAvailable = false,
        actionButton = if (state.tutorialState.arrayTutorial.size == 1)
            SdkAction.HideTutorial
        else
            SdkAction.NextPage,
        actionButtonText = if (state.tutorialState.arrayTutorial.size == 1)
            R.string.idcheckio_sdk_tutorial_start
        else
            R.string.idcheckio_sdk_common_next,
        arrayTutorial = mutableListOf(),
        actualPage = 0,
        isLastPage = state.tutorialState.arrayTutorial.size == 1
    )
}
