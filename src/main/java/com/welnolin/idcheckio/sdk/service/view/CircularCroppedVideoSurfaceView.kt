package com.welnolin.idcheckio.sdk.service.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * Surface of a tutorial video page (R.id.idcheckio_sdk_tutorial_video); TutorialPagerAdapter
 * plays the video on its holder.
 */
class CircularCroppedVideoSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs)
