package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Centres the valid face at the target's scale, animated over 20 ms, against 40 ms for the plain face.
 */
object ValidHexagoneFaceState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.hexagoneFaceState.copy(
        isVisible = true,
        translationX = 0f,
        translationY = 0f,
        scale = state.hexagoneTargetState.scale,
        imageId = R.drawable.idcheckio_sdk_hexagone_face_valid,
        animationDuration = 20L
    )
}
