/*
 * Moves the tutorial pager one page forward from actualPage.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object NextTutorialPageState : (SdkState) -> State {
    /**
     * The new index is actualPage + 1, and reaching size - 1 hides Skip and sets HideTutorial with
     * the start label. With 4 pages, moving from 2 to 3 does this; earlier moves keep NextPage and
     * the next label.
     */
    override fun invoke(state: SdkState) = state.tutorialState.copy(
        actualPage = state.tutorialState.actualPage + 1,
        isSkipButtonHidden = state.tutorialState.actualPage + 1 == state.tutorialState.arrayTutorial.size - 1,
        nextButtonAction = if (state.tutorialState.actualPage + 1 == state.tutorialState.arrayTutorial.size - 1)
            SdkAction.HideTutorial
        else
            SdkAction.NextPage,
        nextButtonText = if (state.tutorialState.actualPage + 1 == state.tutorialState.arrayTutorial.size - 1)
            R.string.idcheckio_sdk_tutorial_start
        else
            R.string.idcheckio_sdk_common_next
    )
}
