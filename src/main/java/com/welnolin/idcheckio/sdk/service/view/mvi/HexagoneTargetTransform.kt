package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal class HexagoneTargetTransform(
    private val scale: Float,
    private val translationX: Float,
    private val translationY: Float
) :
    (SdkState) -> State {
    /**
     * Replaces the transform outright and makes the target visible; isDisplay stays unchanged. Scale
     * 1.2 stays 1.2, not multiplied.
     */
    override fun invoke(state: SdkState): State {
        return state.hexagoneTargetState.copy(
            isVisible = true,
            translationX = translationX,
            translationY = translationY,
            scale = scale
        )
    }
}
