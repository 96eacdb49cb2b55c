package com.welnolin.idcheckio.sdk.task

import android.app.Activity

/**
 * Told by [CopyAssetsTask] once the engine assets are copied.
 */
interface ICopyAssetsCallback {
    fun onCopyDone(activity: Activity)
}
