/*
 * Immutable state for the message view holding its visibility, which message it shows, and its
 * colours as Android colour ints.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Color
import com.welnolin.idcheckio.sdk.service.view.EnumMessageView
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Defaults are hidden, no message, and black text on white.
 */
data class MessageViewState(
    val isMessageViewDisplayed: Boolean = false,
    val messageView: EnumMessageView? = null,
    val foregroundColor: Int = Color.BLACK,
    val backgroundColor: Int = Color.WHITE
) : State
