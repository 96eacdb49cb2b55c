package com.welnolin.idcheckio.sdk.service.camera

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Message

import com.welnolin.idcheckio.sdk.module.camera.CameraModule

import java.lang.ref.WeakReference

/**
 * CameraHandler class.
 *
 * This class is responsible of handling the Handler used for the communication with the main thread
 *
 * @param module `CameraModule` SDK as a weak reference
 *
 */
class CameraHandler (module: CameraModule) : Handler() {

    /**
     * Weak, so queued messages do not keep the module alive. Once it is collected, messages are
     * dropped.
     */
    private val mWeakSdk: WeakReference<CameraModule> = WeakReference(module)

    override fun handleMessage(inputMessage: Message) {
        val what = inputMessage.what

        val sdk = mWeakSdk.get() ?: return

        when (what) {
            // obj must be a SurfaceTexture or the cast throws; any other what value throws too.
            MSG_SET_SURFACE_TEXTURE -> sdk.handleSetSurfaceTexture(inputMessage.obj as SurfaceTexture)
            else -> throw RuntimeException("unknown msg $what")
        }
    }

    /**
     * Companion Object for default values
     */
    companion object {
        const val MSG_SET_SURFACE_TEXTURE: Int = 0
        const val TAG = "CameraHandler"
    }
}
