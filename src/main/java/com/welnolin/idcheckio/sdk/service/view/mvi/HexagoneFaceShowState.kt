/*
 * Shows the plain hexagone face at the offsets and scale given to the constructor.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class HexagoneFaceShowState(private val translationX: Float, private val translationY: Float, private val scale: Float) : (SdkState) -> State {
    /**
     * Unlike ValidHexagoneFaceState, nothing is read from the target state, so the caller's values
     * are used as they are; isDisplay keeps its previous value.
     */
    override fun invoke(state: SdkState) = state.hexagoneFaceState.copy(
            isVisible = true,
            translationX = this@HexagoneFaceShowState.translationX,
            translationY = this@HexagoneFaceShowState.translationY,
            scale = this@HexagoneFaceShowState.scale,
            imageId = R.drawable.idcheckio_sdk_hexagone_face,
            animationDuration = 40L
    )
}
