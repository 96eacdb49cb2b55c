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
    override fun invoke(p1: SdkState): State {
        return p1.hexagoneTargetState.copy(
            isVisible = true,
            translationX = translationX,
            translationY = translationY,
            scale = scale
        )
    }
}
