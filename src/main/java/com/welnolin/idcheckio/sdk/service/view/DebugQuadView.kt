package com.welnolin.idcheckio.sdk.service.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.bean.Quad

/**
 * Debug overlay: outlines the detected quad (DebugState) and the engine's debug masks
 * (DebugMaskState), each mask in its own colour.
 */
class DebugQuadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var quad: Quad? = null
        set(value) {
            field = value
            invalidate()
        }

    var debugMasks: List<DebugMask> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * context.resources.displayMetrics.density
    }

    companion object {
        /**
         * Camera time of the recording start shown by debug builds; Camera1Service resets it to 0
         * when the camera stops.
         */
        var videoStartTs: Long = 0
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        quad?.let { drawQuad(canvas, it, Color.GREEN) }
        debugMasks.forEach { drawQuad(canvas, it.quad, it.color) }
    }

    private fun drawQuad(canvas: Canvas, quad: Quad, color: Int) {
        paint.color = color
        val path = Path().apply {
            moveTo(quad.leftTop.x.toFloat(), quad.leftTop.y.toFloat())
            lineTo(quad.rightTop.x.toFloat(), quad.rightTop.y.toFloat())
            lineTo(quad.rightBottom.x.toFloat(), quad.rightBottom.y.toFloat())
            lineTo(quad.leftBottom.x.toFloat(), quad.leftBottom.y.toFloat())
            close()
        }
        canvas.drawPath(path, paint)
    }
}
