package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Drops all pages and image mode but leaves visibility as it was.
 */
object ClearTutorialState : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.tutorialState.copy(
            isImageModeAvailable = false,
            arrayTutorial = mutableListOf()
        )
    }
}
