package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Clears the tutorial and shows the chip-detected status; progress and the sheet are kept.
 */
object NfcFoundState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.emrtdState.copy(
        displayedTutorial = null,
        isContentDisplayed = true,
        contentText = R.string.idcheckio_sdk_emrtd_chip_detected
    )
}
