/*
 * Sizes a crop mask to match the area where an image view actually draws its bitmap, once, just
 * before the next frame. It compares the drawn bounds with the bitmap's pixel size to get a
 * display scale, then gives the mask both that scale and the drawn size.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.graphics.Bitmap
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.ImageUtils

import kotlin.math.min

internal class AdjustCropPreDrawListener(
    private val sourceImageView: ImageView,
    private val source: Bitmap,
    private val cropMaskView: MaskView,
    private val cropLayoutParams: ConstraintLayout.LayoutParams
) :
    ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // Removing the listener first makes this run only once, so resetting the layout params
        // below does not set it off again on every later frame.
        sourceImageView.viewTreeObserver.removeOnPreDrawListener(this)
        val bounds = ImageUtils.getImageBounds(sourceImageView)
        // This is the ratio of drawn size to bitmap pixels on each axis. For example, a 1080x1920
        // bitmap drawn at 540x960 gives 0.5 for both width and height.
        val widthScaleBounds = bounds.width() / source.width
        val heightScaleBounds = bounds.height() / source.height
        // Taking the smaller ratio gives one scale that fits both axes.
        val minScale = min(widthScaleBounds, heightScaleBounds)
        LoggingService.writeLog(
            "ViewService",
            "adjustCrop: " +
                "source = ${source.width}x${source.height} " +
                "bounds = ${bounds.width()}x${bounds.height()}",
            EnumLogLevel.DEBUG
        )
        LoggingService.writeLog(
            "ViewService",
            "adjustCrop: " +
                "minScale = $minScale (widthScaleBounds=$widthScaleBounds, heightScaleBounds=$heightScaleBounds)",
            EnumLogLevel.DEBUG
        )
        // Apply constraints to the crop view
        cropMaskView.viewScale = minScale
        // Copying the given params keeps their constraints and changes only width and height,
        // which are cut down to whole pixels.
        val params = ConstraintLayout.LayoutParams(cropLayoutParams)
        params.width = bounds.width().toInt()
        params.height = bounds.height().toInt()
        cropMaskView.layoutParams = params

        return true
    }
}
