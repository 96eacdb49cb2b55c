package com.welnolin.idcheckio.sdk.service.view.mvi.state

import androidx.annotation.ColorRes
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Store the information related to a list of [CustomUiMessage].
 */
data class CustomUiMessageState(
    val isCustomUiMessageMaskDisplayed: Boolean = false,
    @ColorRes
    val maskColor: Int = R.color.idcheckio_sdk_liveness_message_mask,
    val isCustomUiMessageLayoutDisplayed: Boolean = false,
    val messageList: List<CustomUiMessage> = arrayListOf(),
    val isCustomButtonVisible: Boolean = false,
    val customButtonText: String = "",
    val customButtonId: Int = 0
) : State
