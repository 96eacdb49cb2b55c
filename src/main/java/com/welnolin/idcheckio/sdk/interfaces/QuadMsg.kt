package com.welnolin.idcheckio.sdk.interfaces

import com.welnolin.idcheckio.sdk.bean.Quad

/**
 * Quad message
 */
data class QuadMsg(val quad: Quad) : IdcheckioMsg()
