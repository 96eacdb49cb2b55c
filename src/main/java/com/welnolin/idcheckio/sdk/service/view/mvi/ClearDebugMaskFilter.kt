/*
 * Predicate matching a debug mask whose id equals the id of the ClearDebugMask action.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.bean.DebugMask

class ClearDebugMaskFilter(private val action: SdkAction) : (DebugMask) -> (Boolean) {
    override fun invoke(mask: DebugMask): Boolean = mask.id == (action as SdkAction.ClearDebugMask).id
}
