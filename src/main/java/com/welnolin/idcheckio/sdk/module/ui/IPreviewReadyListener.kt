package com.welnolin.idcheckio.sdk.module.ui

import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer

/**
 * Told by the camera module when the camera is open; renderer is null when the view is already in place.
 */
interface IPreviewReadyListener {
    fun onCameraReady(renderer: SurfaceViewRenderer?)
}
