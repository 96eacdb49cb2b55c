/*
 * Holds the view state for an eMRTD reading screen: the tutorial, a button with its command,
 * content text, a bottom sheet and progress.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Color
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * The defaults show the NFC permission button and the waiting-for-detection text, hide content and
 * bottom sheet, and set progress to 0 of 10; primaryColor is parsed from its hex string whenever
 * it isn't supplied.
 */
data class EmrtdState(
        val displayedTutorial: Tutorial? = null,
        val buttonText: Int = R.string.idcheckio_sdk_tutorial_nfc_permission_button,
        val commandAction: Command? = null,
        val isContentDisplayed: Boolean = false,
        val contentText: Int = R.string.idcheckio_sdk_emrtd_waiting_for_detection,
        val isBottomSheetDisplayed: Boolean = false,
        val progress: Int = 0,
        val maxProgress: Int = 10,
        val primaryColor: Int = Color.parseColor("#0000DE")
) : State
