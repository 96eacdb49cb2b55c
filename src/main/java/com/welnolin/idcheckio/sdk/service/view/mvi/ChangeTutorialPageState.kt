/*
 * Builds the tutorial state for a jump to the page named by a ChangePage action.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class ChangeTutorialPageState(private val action: SdkAction) : (SdkState) -> State {
    /**
     * Requires a ChangePage action, or invoke throws ClassCastException. Landing on the last page,
     * index size - 1, hides Skip and swaps the button to HideTutorial with the start label; with 3
     * pages, newPage 2 does this.
     */
    override fun invoke(state: SdkState) = state.tutorialState.copy(
        actualPage = (action as SdkAction.ChangePage).newPage,
        isSkipButtonHidden = action.newPage == state.tutorialState.arrayTutorial.size - 1,
        nextButtonAction = if (action.newPage == state.tutorialState.arrayTutorial.size - 1)
            SdkAction.HideTutorial
        else
            SdkAction.NextPage,
        nextButtonText = if (action.newPage == state.tutorialState.arrayTutorial.size - 1)
            R.string.idcheckio_sdk_tutorial_start
        else
            R.string.idcheckio_sdk_common_next
    )
}
