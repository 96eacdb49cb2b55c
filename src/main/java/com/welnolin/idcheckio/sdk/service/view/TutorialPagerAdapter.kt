package com.welnolin.idcheckio.sdk.service.view

import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class TutorialPagerAdapter(val arrayTutorial: Array<Tutorial>) : PagerAdapter(), SurfaceHolder.Callback {

    /**
     * Only one player is held. It belongs to the most recently instantiated VIDEO page, is driven
     * by the surface callbacks and is released when a VIDEO page is destroyed or another replaces it.
     */
    private var player: MediaPlayer? = null

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {

    // Remove the page from the pager
        (container as ViewPager).removeView(obj as ConstraintLayout)
        if (arrayTutorial[position].contentType == Tutorial.ContentType.VIDEO) {
            player?.release()
            player = null
        }
    }

    override fun getCount(): Int {
        return arrayTutorial.size
    }



    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Get the context
        val context = container.context
        // Inflate the content for the view
        val inflater = LayoutInflater.from(context)
        // With a null parent the root's XML layout params are dropped, so addView below supplies
        // MATCH_PARENT for both sides.
        val layout = inflater.inflate(R.layout.idcheckio_sdk_liveness_tutorial_content, null)

        // Initialize the media player or media controller with the content
        //Initialize the image
        val tutorialStep = arrayTutorial[position]
        val resId = tutorialStep.resId
        val shownContent = when (resId) {
            null -> null
            else -> when (tutorialStep.contentType) {
                Tutorial.ContentType.IMAGE -> {
                    val lShowResource = layout.findViewById<View>(R.id.idcheckio_sdk_tutorial_image) as ImageView
                    lShowResource.setImageResource(resId)
                    lShowResource.visibility = View.VISIBLE
                    layout.findViewById<CircularCroppedVideoSurfaceView>(R.id.idcheckio_sdk_tutorial_video)?.visibility = View.INVISIBLE
                }
                Tutorial.ContentType.VIDEO -> {
                    val vidHolder = layout.findViewById(R.id.idcheckio_sdk_tutorial_video) as CircularCroppedVideoSurfaceView?
                    when (vidHolder) {
                        null -> null
                        else -> {
                            vidHolder.visibility = View.VISIBLE
                            val vidUri = Uri.parse("android.resource://${context.packageName}/${resId}")
                            // create returns a prepared player, so surfaceCreated can start it
                            // directly. It loops silently, with both channels at volume 0.
                            player?.release()
                            player = MediaPlayer.create(context, vidUri).apply {
                                setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                                isLooping = true
                                setVolume(0F, 0F)
                            }
                            vidHolder.requestFocus()
                            vidHolder.setZOrderMediaOverlay(true) // make media player above other views
                            // Playback waits until the surface exists, because the player cannot
                            // render before setDisplay.
                            vidHolder.holder.addCallback(this)
                        }
                    }
                }
                else -> {
                    // Nothing to show for error messages
                }
            }
        }
        // Nothing could be shown: no resource, or no video view in the layout
        if (null == shownContent) {
            // ERROR_MESSAGE pages never log here, because their branch yields Unit rather than
            // null.
            LoggingService.writeLog(TutorialPagerAdapter::class.java.simpleName, "instantiateItem : resID is NULL for tutorial $tutorialStep", EnumLogLevel.ERROR)
        }
        // Set the title
        tutorialStep.titleId?.let {
            layout.findViewById<TextView>(R.id.idcheckio_sdk_tutorial_title)?.setText(it)
        }
        // Set the message
        tutorialStep.messageId?.let {
            layout.findViewById<TextView>(R.id.idcheckio_sdk_tutorial_content)?.setText(it)
        }

        // Add the layout to the container
        container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return layout
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity check, because instantiateItem returns the page view itself as the key object.
        return view == obj
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player?.setDisplay(holder)
        player?.start()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Paused, not stopped: a stopped player cannot start again without prepare(), and
        // surfaceCreated starts it again when the page comes back.
        player?.pause()
    }
}
