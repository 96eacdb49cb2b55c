package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Bitmap
import android.graphics.Color
import com.welnolin.idcheckio.sdk.service.view.mvi.State
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * Store the information related to the use of the adjust crop mode.
 */
data class AdjustCropState(
    val isAdjustCropDisplayed: Boolean = false,
    val mask: ZmqProtobufResponse.Mask? = null,
    val primaryColor: Int = Color.parseColor("#0000DE"),
    val source: Bitmap? = null
) : State
