package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Centres the valid face at the target's scale, drawn at speed 20, against 40 for the plain face.
 */
object ValidHexagoneFaceState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.hexagoneFaceState.copy(
        isVisible = true,
        translationX = 0f,
        translationY = 0f,
        scale = state.hexagoneTargetState.scale,
        drawableId = R.drawable.idcheckio_sdk_hexagone_face_valid,
        drawingSpeed = 20L
    )
}
