package com.welnolin.idcheckio.sdk.service.view.mvi.state

/**
 * Kind of a dialog, mapped from ZmqProtobuf.ShowDialog.Type.
 */
enum class DialogType {
    INFO,
    WARNING,
    ERROR
}
