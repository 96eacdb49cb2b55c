package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Clears the tutorial and shows the waiting-for-detection status for the chip read.
 */
object StartNfcState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.emrtdState.copy(
        displayedTutorial = null,
        isContentDisplayed = true,
        contentText = R.string.idcheckio_sdk_emrtd_waiting_for_detection
    )
}
