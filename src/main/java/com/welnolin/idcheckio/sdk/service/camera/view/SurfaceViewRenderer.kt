/*
 * Shows the camera preview through OpenGL ES 2 and copies it into a video file on request. On the
 * GL thread, onSurfaceCreated builds an external texture and its SurfaceTexture and passes it to
 * the camera handler. Each camera frame raises onFrameAvailable, which counts it and asks for a
 * render, and onDrawFrame then latches the frame and draws it to the screen. Recording needs
 * setMediaMuxer first, then startRecording, which builds the encoders. Once the video encoder
 * reports onPrepared it is handed to the GL thread, and each later frame is drawn a second time
 * into its input surface until stopRecording clears it.
 */
package com.welnolin.idcheckio.sdk.service.camera.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.video.MediaAudioEncoder
import com.welnolin.idcheckio.sdk.service.video.MediaEncoder
import com.welnolin.idcheckio.sdk.service.video.MediaMuxerCaptureWrapper
import com.welnolin.idcheckio.sdk.service.video.MediaVideoEncoder
import com.welnolin.idcheckio.sdk.task.SendVideoTask
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10

/**
 * The camera preview. Its GL thread owns the [mSurfaceTexture] the camera services render into
 * (handed to them through [CameraHandler.MSG_SET_SURFACE_TEXTURE]) and draws each frame on screen
 * and, while recording, into the video encoder. A finished video is reported by [SendVideoTask].
 */
class SurfaceViewRenderer(
    context: Context,
    private val cameraHandler: CameraHandler,
    private val characteristics: Characteristics,
    private val cameraCallback: ICameraCallback,
    private val isPortrait: Boolean
) : GLSurfaceView(context), GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener,
    MediaEncoder.MediaEncoderListener {

    /**
     * Null until the GL surface is created; onDrawFrame skips drawing until then.
     */
    var mSurfaceTexture: SurfaceTexture? = null
        private set

    /**
     * Texture transform refreshed from the SurfaceTexture each frame and read by draw for both the
     * screen and the video.
     */
    private val transform = FloatArray(16)
    private val rotation = FloatArray(16)
    private var program = 0
    private var textureId = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Written in onFrameAvailable and read by validateFrame, which need not run on the same
     * thread.
     */
    @Volatile
    private var frameCount = 0

    /**
     * Set by setMediaMuxer and consumed by startRecording; cleared on a failed start or on stop,
     * so a second stopRecording does nothing.
     */
    private var muxer: MediaMuxerCaptureWrapper? = null
    /**
     * Id sent back with the start response and, on stop, captured for the SendVideoTask.
     */
    private var videoActionId = 0
    /**
     * Assigned and cleared on the GL thread through queueEvent; while null, frames go to the
     * screen only.
     */
    @Volatile
    private var videoEncoder: MediaVideoEncoder? = null
    /**
     * EGL window surface over the encoder input, created lazily in onDrawFrame and destroyed in
     * the stop event; only the GL thread touches it.
     */
    private var encoderSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    init {
        setEGLContextClientVersion(2)
        // GLSurfaceView requires the client version and the config chooser to be set before
        // setRenderer.
        setEGLConfigChooser(RecordableConfigChooser)
        setRenderer(this)
        // Draws only when requestRender is called, that is once per camera frame from
        // onFrameAvailable.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /* GL thread */

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // External OES is the texture target a SurfaceTexture fills; linear filtering scales it to
        // the view and video sizes.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        program = createProgram()
        // The SurfaceTexture streams into textureId, so it is created after the texture and before
        // it is handed to the camera.
        val surfaceTexture = SurfaceTexture(textureId)
        mSurfaceTexture = surfaceTexture
        // Sent as a message so the camera handler's thread receives it rather than the GL thread.
        cameraHandler.sendMessage(cameraHandler.obtainMessage(CameraHandler.MSG_SET_SURFACE_TEXTURE, surfaceTexture))
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    override fun onDrawFrame(gl: GL10?) {
        val surfaceTexture = mSurfaceTexture ?: return
        // Latches the newest camera frame into the texture; this must run on the GL thread that
        // owns the texture's context.
        surfaceTexture.updateTexImage()
        surfaceTexture.getTransformMatrix(transform)
        draw(viewWidth, viewHeight)
        // With no encoder, or an input surface that is not ready, the frame goes to the screen
        // only.
        val encoder = videoEncoder ?: return
        val input = encoder.inputSurface ?: return
        val display = EGL14.eglGetCurrentDisplay()
        val screen = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val eglContext = EGL14.eglGetCurrentContext()
        // Created once, on the first frame after the encoder is handed over, with the current
        // context's config so that context can be made current on it.
        if (encoderSurface == EGL14.EGL_NO_SURFACE) {
            encoderSurface = EGL14.eglCreateWindowSurface(display, currentConfig(display, eglContext), input, intArrayOf(EGL14.EGL_NONE), 0)
        }
        // If the switch fails, this frame is left out of the video; the screen frame has already
        // been drawn.
        if (EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, eglContext)) {
            val size = videoSize()
            // Drawn again at the video size, for example 720x1280 in portrait when there is no
            // preview size.
            draw(size.first, size.second)
            // Stamps the video frame with the camera's own frame timestamp.
            EGLExt.eglPresentationTimeANDROID(display, encoderSurface, surfaceTexture.timestamp)
            EGL14.eglSwapBuffers(display, encoderSurface)
            // Puts the screen surface back, so the swap GLSurfaceView performs after onDrawFrame
            // goes to the display.
            EGL14.eglMakeCurrent(display, screen, screen, eglContext)
            // Wakes the encoder's drain thread for the frame just submitted.
            encoder.frameAvailableSoon()
        }
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        // Counts every frame; validateFrame only needs the count to be above zero.
        frameCount++
        requestRender()
    }

    /* Camera services */

    /** Starts the GL thread again if the view was paused. */
    fun onStart() {
        // GLSurfaceView.onResume, which restarts the rendering thread after onPause.
        onResume()
    }

    /**
     * True once the preview delivers frames; for a document any sample does.
     */
    fun validateFrame(documentType: DocumentType): Boolean =
        documentType != DocumentType.LIVENESS || frameCount > 0

    /**
     * Changes only an existing layout params object; with none set, the call does nothing.
     */
    fun resetViewSize(width: Int, height: Int) {
        layoutParams?.let {
            it.width = width
            it.height = height
            // Assigning layoutParams back requests a new layout at the new size.
            layoutParams = it
        }
    }

    fun setMediaMuxer(wrapper: MediaMuxerCaptureWrapper) {
        muxer = wrapper
    }

    /**
     * Starts recording the preview (and the microphone when asked) into the muxer set before, and
     * tells the engine with a StartAudioVideoCaptureResponse.
     */
    fun startRecording() {
        val wrapper = muxer ?: return
        // 0 when the characteristics carry no action id.
        videoActionId = characteristics.videoActionId ?: 0
        val response = ZmqProtobuf.StartAudioVideoCaptureResponse.newBuilder().setVideoActionId(videoActionId)
        try {
            val size = videoSize()
            // The encoders register with the wrapper in their constructors, so the result need not
            // be kept; the video encoder comes back through onPrepared.
            MediaVideoEncoder(wrapper, this, size.first, size.second)
            // The audio encoder joins the same file only when withAudio is set, and the muxer then
            // waits for both tracks before starting.
            if (characteristics.withAudio) MediaAudioEncoder(wrapper, this)
            wrapper.prepare()
            wrapper.startRecording()
            response.setOk(true)
        } catch (e: Exception) {
            LoggingService.writeLog(TAG, "startRecording failed", EnumLogLevel.ERROR, e)
            muxer = null
            response.setOk(false).setReason(e.message ?: e.javaClass.simpleName)
        }
        // Sent on success and on failure alike, stamped with the current Timer time.
        cameraCallback.sendCallbackMessage(response.setTsStarted(Timer.time).build())
    }

    /**
     * Stops the recording; once the file is complete it is reported to the engine.
     */
    fun stopRecording() {
        val wrapper = muxer ?: return
        // Cleared first so a repeated stop returns at once.
        muxer = null
        // Copied now, because a new recording could change videoActionId before the file is
        // complete.
        val actionId = videoActionId
        val mainHandler = Handler(Looper.getMainLooper())
        // Set before the encoders stop, so it is in place when the last encoder stops the muxer;
        // that happens on an encoder thread, hence the post to the main looper.
        wrapper.onStopped = {
            mainHandler.post { SendVideoTask(cameraCallback, actionId).execute(wrapper.outputPath) }
        }
        // Runs on the GL thread, which owns the EGL surface; after it, frames are drawn to the
        // screen only.
        queueEvent {
            videoEncoder = null
            if (encoderSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), encoderSurface)
                encoderSurface = EGL14.EGL_NO_SURFACE
            }
        }
        // Signals each encoder; from here on frameAvailableSoon returns false, even for frames
        // drawn before the queued event runs.
        wrapper.stopRecording()
    }

    /**
     * Called with each encoder, but only the video encoder is kept, and it is assigned on the GL
     * thread so onDrawFrame sees it between frames.
     */
    override fun onPrepared(encoder: MediaEncoder) {
        if (encoder is MediaVideoEncoder) {
            queueEvent { videoEncoder = encoder }
        }
    }

    /* Drawing */

    /** The recorded size: the preview size, turned upright in portrait. */
    private fun videoSize(): Pair<Int, Int> {
        val size = characteristics.previewSize
        val width = size?.width ?: DEFAULT_WIDTH
        val height = size?.height ?: DEFAULT_HEIGHT
        // Portrait swaps the sides, so a 1920x1080 preview records as 1080x1920.
        return if (isPortrait) Pair(height, width) else Pair(width, height)
    }

    private fun draw(width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        // In portrait the quad is turned by minus orientationValue degrees around z, for example
        // -90 for 90; landscape keeps the identity.
        Matrix.setRotateM(rotation, 0, if (isPortrait) -characteristics.orientationValue.toFloat() else 0f, 0f, 0f, 1f)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uRotation"), 1, false, rotation, 0)
        // The SurfaceTexture's matrix maps the quad's texture coordinates onto the camera buffer.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, transform, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, VERTICES)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS)
        // Four vertices as a triangle strip give two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    private fun createProgram(): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        return program
    }

    private fun shader(type: Int, source: String): Int =
        GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, source)
            GLES20.glCompileShader(it)
        }

    /** The config of the current context, for the encoder's window surface. */
    private fun currentConfig(display: android.opengl.EGLDisplay, eglContext: android.opengl.EGLContext): android.opengl.EGLConfig? {
        val id = IntArray(1)
        // Reads the config id the current context was created with, then looks up that exact
        // config.
        EGL14.eglQueryContext(display, eglContext, EGL14.EGL_CONFIG_ID, id, 0)
        val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
        val count = IntArray(1)
        EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_CONFIG_ID, id[0], EGL14.EGL_NONE), 0, configs, 0, 1, count, 0)
        // Null when no config matches the id.
        return configs[0]
    }

    /**
     * An RGB888 GLES2 config that can also feed a video encoder, or any GLES2 config if none can.
     */
    private object RecordableConfigChooser : EGLConfigChooser {
        private const val EGL_RECORDABLE_ANDROID = 0x3142
        private const val EGL_OPENGL_ES2_BIT = 4

        override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig? {
            val base = intArrayOf(EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT)
            // The recordable attribute is appended before EGL_NONE, which must end every attribute
            // list.
            return choose(egl, display, base + intArrayOf(EGL_RECORDABLE_ANDROID, 1, EGL10.EGL_NONE))
                ?: choose(egl, display, base + intArrayOf(EGL10.EGL_NONE))
        }

        private fun choose(egl: EGL10, display: EGLDisplay, attributes: IntArray): EGLConfig? {
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            // Null both when the call fails and when nothing matches, so chooseConfig can fall
            // back.
            return if (egl.eglChooseConfig(display, attributes, configs, 1, count) && count[0] > 0) configs[0] else null
        }
    }

    companion object {
        private const val TAG = "SurfaceViewRenderer"
        private const val DEFAULT_WIDTH = 1280
        private const val DEFAULT_HEIGHT = 720

        private const val VERTEX_SHADER = """
            uniform mat4 uRotation;
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uRotation * aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }"""

        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES sTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }"""

        /**
         * Full-screen quad corners in strip order: bottom-left, bottom-right, top-left, top-right;
         * TEX_COORDS gives the matching 0..1 corners in the same order.
         */
        private val VERTICES = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val TEX_COORDS = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * Direct buffer in native byte order, as GL reads it, at four bytes per float (eight
         * floats give 32 bytes); it is rewound to position 0 for drawing.
         */
        private fun floatBuffer(vararg values: Float) =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}
