package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Store the information related to a mask.
 *
 * @see [com.welnolin.idcheckio.sdk.bean.DebugMask]
 */
data class DebugMaskState(
    val debugMaskList: ArrayList<DebugMask> = arrayListOf(),
) : State
