/*
 * Immutable MVI state for a tutorial screen: the tutorial pages, an optional bottom-sheet list
 * with its chosen step, the current page index, and how the skip and next buttons look and act.
 * The defaults describe the first page with a visible skip button and a next button that sends
 * NextPage.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Color
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.State

data class TutorialState(
    val isLivenessTutorialDisplayed: Boolean = false,
    val isBottomSheetDisplayed: Boolean = false,
    val arrayTutorial: ArrayList<Tutorial> = ArrayList(),
    val arrayBottomSheetTutorial: ArrayList<Tutorial> = ArrayList(),
    val selectedBottomSheetStep: Int? = null,
    val actualPage: Int = 0,
    val isSkipButtonHidden: Boolean = false,
    val nextButtonAction: SdkAction = SdkAction.NextPage,
    val buttonColor: Int = Color.parseColor("#0000DE"),
    val nextButtonText: Int = R.string.idcheckio_sdk_common_next
): State
