/*
 * Drives one device camera through the legacy android.hardware.Camera API for a capture session.
 * It lists the cameras as Characteristics, opens and configures the chosen one, attaches a preview
 * texture, streams NV21 preview frames, takes JPEG pictures after autofocus and records video
 * through SurfaceViewRenderer. startCamera must run first so that the context, the characteristics
 * and the view exist. openCamera and handleSetSurfaceTexture may arrive in either order; a
 * one-permit semaphore and a saved pending texture reconcile them. Results, lock acknowledgements
 * and sensor measurements leave as protobuf messages through ICameraCallback, while failures go to
 * ICameraException or IFinalResultListener.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera1;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.welnolin.android.etrace.RemoteTrace;
import com.welnolin.idcheckio.sdk.bean.Characteristics;
import com.welnolin.idcheckio.sdk.bean.EnumInternalError;
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing;
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener;
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler;
import com.welnolin.idcheckio.sdk.service.camera.CameraService;
import com.welnolin.idcheckio.sdk.service.camera.CameraType;
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback;
import com.welnolin.idcheckio.sdk.service.camera.ICameraException;
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer;
import com.welnolin.idcheckio.sdk.service.log.LoggingService;
import com.welnolin.idcheckio.sdk.service.video.MediaMuxerCaptureWrapper;
import com.welnolin.idcheckio.sdk.service.view.DebugQuadView;
import com.welnolin.idcheckio.sdk.utils.DeviceUtils;
import com.welnolin.idcheckio.sdk.utils.SizeUtils;
import com.welnolin.idcheckio.sdk.utils.Timer;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The service is itself the camera's error, preview and picture callback, so the Camera object
 * calls straight back into this instance; the deprecation suppression covers the legacy Camera API
 * used throughout.
 */
@SuppressWarnings("deprecation")
public class Camera1Service implements CameraService, Camera.ErrorCallback, Camera.PreviewCallback, Camera.PictureCallback {
    private final String TAG = "Camera1Service";

    /**
     * Injected after construction through setCamera1AutoFocusService; while it is null,
     * takePicture returns without capturing.
     */
    public Camera1AutoFocusService camera1AutoFocusService;
    /**
     * The open session camera, non-null only between a successful Camera.open in openCamera and
     * stop(); most methods check it and do nothing when it is null.
     */
    private Camera mCamera;
    private Characteristics mCharacteristics;
    private Context mContext;
    private SurfaceViewRenderer cameraView;
    /**
     * Serves two limits: the number of autofocus attempts before a picture is taken anyway, and
     * the number of preview frames that report sensor measurements.
     */
    private final int MAX_MEASUREMENTS = 5;
    /**
     * Counts preview frames since startCamera or resetSession; it is only compared with
     * MAX_MEASUREMENTS and keeps growing past it.
     */
    private int cpt = 0;
    /**
     * The single preview callback buffer, sized by getBufferLength and replaced each time preview
     * callbacks are (re)installed; it also serves as the lock object for the blocks that replace
     * or requeue it, and starts empty so that lock object is never null.
     */
    private byte[] imageBuffer = new byte[0];
    /**
     * Gate set by startPreview and cleared by stopPreview, possibly from other threads; while it
     * is false the buffer is not requeued, so frames stop once the queued buffer has been used.
     */
    private volatile boolean sendPreview = false;
    private IFinalResultListener iFinalResultListener;

    /**
     * Set once openCamera has applied the parameters; cleared by startCamera, stop and onError.
     * handleSetSurfaceTexture attaches a texture only while it is true.
     */
    private boolean isStarted = false;
    private ICameraCallback iCameraCallback;
    private ICameraException iCameraException;

    private boolean isRecording = false;
    /**
     * Autofocus attempts for the current capture; takePicture resets it and each autofocus
     * callback increments it.
     */
    private int tryAutoFocusCnt;

    /**
     * Together with texture, holds a texture that handleSetSurfaceTexture received before the
     * camera was open; openCamera consumes it and clears both fields.
     */
    private boolean isTextureReady = false;
    private SurfaceTexture texture = null;
    /**
     * One permit guards the open-and-configure sequence against the texture attach, so a texture
     * is never applied to a camera that openCamera is still setting up.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Constructeur de la classe.
     *
     * @param iCameraException listener en cas d'exceptions levees
     * @param iCameraCallback  les evenements de synchronisation de reaction a l'appel au serveur se font par cet objet
     * @param iFinalResultListener listener en cas erreur
     **/
    public Camera1Service(ICameraException iCameraException, ICameraCallback iCameraCallback, IFinalResultListener iFinalResultListener) {
        super();
        this.iCameraCallback = iCameraCallback;
        this.iCameraException = iCameraException;
        this.iFinalResultListener = iFinalResultListener;
    }

    /**
     * Returns an empty CameraInfo; getAllCameraInfos fills it through Camera.getCameraInfo.
     */
    public Camera.CameraInfo makeCameraInfo() {
        return new Camera.CameraInfo();
    }

    /**
     * Derives sensor dimensions with the pinhole relation size = 2 * f * tan(angle / 2), in the
     * focal length's unit (millimetres for Camera.Parameters). Example: f = 4 and a 60 degree
     * horizontal angle give 2 * 4 * tan(30°) ≈ 4.62. The result concatenates the unrounded doubles
     * as "width x height".
     */
    private String computeSensorSize(Camera.Parameters cameraParam) {
        float focalLength = cameraParam.getFocalLength();
        float horizontalFieldOfView = cameraParam.getHorizontalViewAngle();
        float verticalFieldOfView = cameraParam.getVerticalViewAngle();
        double sensorWidth = focalLength * (2 * Math.tan(Math.toRadians(horizontalFieldOfView / 2)));
        double sensorHeight = focalLength * (2 * Math.tan(Math.toRadians(verticalFieldOfView / 2)));

        return sensorWidth + " x " + sensorHeight;
    }

    @Override
    public void startCamera(Context context, Characteristics characteristics, CameraHandler handler) {
        // Réinitialise les données pour la prochaine session.
        isStarted = false;
        isTextureReady = false;
        texture = null;
        cpt = 0;
        mContext = context;
        mCharacteristics = characteristics;
        // The renderer is built after mContext is stored because isPortrait reads it.
        cameraView = new SurfaceViewRenderer(context, handler, characteristics, iCameraCallback, isPortrait());
    }

    /**
     * Bytes for one preview frame: width * height * bits per pixel of the preview format / 8. For
     * NV21 (12 bits per pixel) at 1280x720: 921600 * 12 / 8 = 1382400 bytes. Needs mCamera open
     * and a preview size in mCharacteristics.
     */
    private int getBufferLength() {
        int previewWidth = mCharacteristics.getPreviewSize().getWidth();
        int previewHeight = mCharacteristics.getPreviewSize().getHeight();
        int previewSize = previewWidth * previewHeight;
        return (previewSize * ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat())) / 8;
    }

    @Override
    public void stopCamera() {
        // Releases the camera and clears isStarted; the pending texture and the counters are reset
        // only by startCamera.
        stop();
    }

    @Override
    public void changeWhiteBalance(boolean isLocked) {
        // When the lock is unsupported, the parameters are still written back unchanged and OK is
        // reported; KO is sent only when getParameters or setParameters throws. Nothing is sent
        // while no camera is open.
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.isAutoWhiteBalanceLockSupported()) {
                    parameters.setAutoWhiteBalanceLock(isLocked);
                }

                mCamera.setParameters(parameters);
                sendCallbackMessage(isLocked ? ZmqProtobuf.Request.Kind.LOCK_AWB : ZmqProtobuf.Request.Kind.UNLOCK_AWB, ZmqProtobuf.Response.Status.OK);
            } catch (RuntimeException exception) {
                LoggingService.writeLog(TAG, "Parameters not supported on this device : Lock auto white balance", EnumLogLevel.ERROR, exception);
                sendCallbackMessage(isLocked ? ZmqProtobuf.Request.Kind.LOCK_AWB : ZmqProtobuf.Request.Kind.UNLOCK_AWB, ZmqProtobuf.Response.Status.KO);
            }
        }
    }

    @Override
    public void changeAutoExposure(boolean isLocked) {
        // Same rule as changeWhiteBalance: an unsupported lock still answers OK. Locking
        // additionally pushes a sensor measurement message, on both the OK and the KO path.
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.isAutoExposureLockSupported()) {
                    parameters.setAutoExposureLock(isLocked);
                }

                mCamera.setParameters(parameters);
                if (isLocked) {
                    sendCallbackMessage(ZmqProtobuf.Request.Kind.LOCK_AE, ZmqProtobuf.Response.Status.OK);
                    logCharacteristics();
                } else {
                    sendCallbackMessage(ZmqProtobuf.Request.Kind.UNLOCK_AE, ZmqProtobuf.Response.Status.OK);
                }
            } catch (RuntimeException exception) {
                LoggingService.writeLog(TAG, "Parameters not supported on this device : Lock auto exposure", EnumLogLevel.ERROR, exception);
                if (isLocked) {
                    sendCallbackMessage(ZmqProtobuf.Request.Kind.LOCK_AE, ZmqProtobuf.Response.Status.KO);
                    logCharacteristics();
                } else {
                    sendCallbackMessage(ZmqProtobuf.Request.Kind.UNLOCK_AE, ZmqProtobuf.Response.Status.KO);
                }
            }
        }
    }

    /**
     * Reads vendor-specific string parameters whose keys differ per device, so each value falls
     * back to "N/A" when its key is absent.
     */
    private void logCharacteristics() {
        String iso = null;
        String expositionDuration = null;
        String aperture = null;

        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();

            iso = "N/A";
            // Aperture alone is left null so the numerator/denominator fallback below can tell
            // that no candidate key matched.
            aperture = null;
            expositionDuration = "N/A";

            if (params.get("iso") != null) {
                iso = params.get("iso");
            }

            // The first key holding a value wins, so "lensAperture" takes precedence over
            // "aperture" and the later spellings.
            List<String> apertureKey = Arrays.asList("lensAperture", "aperture", "fnumber", "f-number", "fstop", "f-stop", "f-ratio", "focale-number", "focale-ratio");

            for (int i = 0; i < apertureKey.size(); i++) {
                String key = apertureKey.get(i);
                if (params.get(key) != null) {
                    aperture = params.get(key);
                    break;
                }
            }

            //If aperture value has not found, try to find a numerator/denominator to deduce it.
            if (aperture == null) {
                String numerator = params.get("fnumber-value-numerator");
                String denominator = params.get("fnumber-value-denominator");
                if (numerator != null && denominator != null) {
                    // Example: numerator "18" and denominator "10" give "1.8". A non-numeric
                    // string makes Float.valueOf throw NumberFormatException, which propagates to
                    // the caller; a "0" denominator yields "Infinity" or "NaN".
                    aperture = String.valueOf(Float.valueOf(numerator) / Float.valueOf(denominator));
                } else {
                    aperture = "N/A";
                }
            }

            if (params.get("exposure-time") != null) {
                expositionDuration = params.get("exposure-time");
            }
        }

        LoggingService.writeLog(TAG, "logCharacteristics: ISO=" + iso + ", expoDuration=" + expositionDuration + ", aperture=" + aperture, EnumLogLevel.DEBUG, null);

        // Reported as a sensor measurement, the same message produced for the first preview frames
        // and when auto exposure is locked.
        iCameraCallback.sendCallbackMessage(ZmqProtobuf.Measurement.newBuilder()
                .setSensor(ZmqProtobuf.SensorMeasurement.newBuilder()
                        .setExposureTime(expositionDuration)
                        .setAperture(aperture)
                        .setSensitivity(iso).build())
                .build());
    }

    @Override
    public void startFlash() {
        // Torch mode keeps the flash lit continuously during preview. If the mode is rejected, the
        // exception is only logged; unlike the lock methods, no response message is sent.
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                LoggingService.writeLog(TAG, "Parameters not supported on this device : flash mode -> torch", EnumLogLevel.ERROR, e);
            }
        }
    }

    @Override
    public void startPreview() {
        // The gate is opened before the requeue because enableSendNextPreviewFrame does nothing
        // while sendPreview is false.
        sendPreview = true;
        enableSendNextPreviewFrame();
    }

    /**
     * Builds <files dir>/idcheckio_temp/<id>.mp4 and creates the folder when it is missing; action
     * id 3 gives .../idcheckio_temp/3.mp4, and "liveness" replaces the id when it is null.
     */
    private String getVideoFileName() {
        File f = new File(mContext.getFilesDir().getAbsolutePath(), "idcheckio_temp");
        if (!f.exists()) {
            f.mkdir();
        }
        return mContext.getFilesDir().getAbsolutePath() + "/idcheckio_temp/" + (mCharacteristics.getVideoActionId() != null ? mCharacteristics.getVideoActionId() : "liveness") + ".mp4";
    }

    @Override
    public void startVideo(int videoActionId, boolean withAudio) {
        // Characteristics are updated first because getVideoFileName reads the action id from
        // them, and the capture type decides whether a later texture attach installs preview
        // callbacks or starts autofocus.
        mCharacteristics.setWithAudio(withAudio);
        mCharacteristics.setCaptureType(CameraType.VIDEO);
        mCharacteristics.setVideoActionId(videoActionId);

        try {
            // The muxer constructor may throw an IOException it does not declare.
            if (false) {
                throw (IOException) null;
            }
            cameraView.setMediaMuxer(new MediaMuxerCaptureWrapper(getVideoFileName()));
        } catch (IOException e) {
            e.printStackTrace();
            // No file to record into: the engine is told the video did not start, as
            // SurfaceViewRenderer.startRecording does when its encoders fail.
            iCameraCallback.sendCallbackMessage(ZmqProtobuf.StartAudioVideoCaptureResponse.newBuilder().setOk(false)
                    .setReason(String.valueOf(e.getMessage())).setVideoActionId(videoActionId).setTsStarted(Timer.INSTANCE.getTime()).build());
            return;
        }

        // The muxer must already be set on the view here; isRecording tells stopVideo to reconnect
        // the camera and restore the preview buffer.
        cameraView.startRecording();
        isRecording = true;
        cameraView.onStart();
    }

    @Override
    public void stopFlash() {
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                LoggingService.writeLog(TAG, "Parameters not supported on this device : flash mode -> off", EnumLogLevel.ERROR, e);
            }
        }
    }

    @Override
    public void stopPreview() {
        // Only clears the gate: a buffer already queued can still deliver one frame, but no
        // further buffer is queued.
        sendPreview = false;
    }

    @Override
    public void stopVideo(Integer videoActionId) {
        // Does nothing unless the view, the characteristics and the camera all exist.
        // stopRecording is always called here, but the reconnect and the buffer restore happen
        // only after a recording started through startVideo.
        if (cameraView != null && mCharacteristics != null && mCamera != null) {
            cameraView.stopRecording();
            mCharacteristics.setVideoActionId(videoActionId);
            if (isRecording) {
                // Arrêt de l'enregistrement.
                LoggingService.writeLog(TAG, "Stopping video recording...", EnumLogLevel.DEBUG, null);
                mCharacteristics.setCaptureType(CameraType.PREVIEW);
                isRecording = false;
                try {
                    // reconnect re-acquires the camera for this service; the buffered preview
                    // callback is then reinstalled with a new buffer sized for the current format,
                    // so frames resume in PREVIEW mode.
                    mCamera.reconnect();
                    // Redémarre l'aperçu
                    mCamera.setPreviewCallbackWithBuffer(this);
                    synchronized (imageBuffer) {
                        imageBuffer = new byte[getBufferLength()];
                        mCamera.addCallbackBuffer(imageBuffer);
                    }

                } catch (IOException exception) {
                    LoggingService.writeLog(TAG, "Failed to reconnect camera after record.", EnumLogLevel.ERROR, exception);
                }
            }
        }
    }

    @Override
    public void takePicture(boolean isManualCapture) {
        // Resetting the counter gives each capture its own budget of MAX_MEASUREMENTS focus
        // attempts.
        tryAutoFocusCnt = 0;
        retryTakePicture(isManualCapture);
    }

    @Override
    public void enableSendNextPreviewFrame() {
        // Called once a frame has been handled, to request the next one. Because the same array is
        // requeued, the previous frame's bytes must no longer be in use when this runs.
        LoggingService.writeLog(TAG, "Enabling sending next frame.", EnumLogLevel.VERBOSE, null);
        if (sendPreview && mCamera != null) {
            synchronized (imageBuffer) {
                mCamera.addCallbackBuffer(imageBuffer);
            }
        }
    }

    @Override
    public void resetSession() {
        // Only rewinds the measurement counter, so the next five preview frames report sensor
        // values again; camera state is untouched.
        cpt = 0;
    }

    @Override
    public double currentHFov() {
        // The horizontal view angle in degrees as reported by the open camera, or 0 when none is
        // open.
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            return params.getHorizontalViewAngle();
        }
        return 0;
    }

    @Override
    public List<Characteristics> getAllCameraInfos(Context context) {
        // Works apart from the session camera and leaves mCamera untouched. Camera.open throws
        // when another client holds a camera; that camera is then skipped.
        ArrayList<Characteristics> camArray = new ArrayList<>();
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Characteristics cInfo;
            Camera camera = null;
            try {
                Camera.CameraInfo cameraInfo = makeCameraInfo();
                Camera.getCameraInfo(i, cameraInfo);

                // Each camera is opened only to read its parameters and is released right away. A
                // camera that throws is released, logged and skipped, so the list can be shorter
                // than the camera count, and entries carry their own cameraID.
                camera = Camera.open(i);

                Camera.Parameters cameraParam = camera.getParameters();
                cInfo = new Characteristics();

                cInfo.setCameraID(i);
                cInfo.setPreviewSizeList(SizeUtils.INSTANCE.convertToAXTSize(cameraParam.getSupportedPreviewSizes()));
                cInfo.setPictureSizeList(SizeUtils.INSTANCE.convertToAXTSize(cameraParam.getSupportedPictureSizes()));
                // Null when the camera records at its preview sizes.
                cInfo.setVideoSizeList(SizeUtils.INSTANCE.convertToAXTSize(cameraParam.getSupportedVideoSizes() != null ? cameraParam.getSupportedVideoSizes() : cameraParam.getSupportedPreviewSizes()));
                cInfo.setFacing((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Facing.FRONT : Facing.BACK));
                cInfo.setOrientationValue(cameraInfo.orientation);
                cInfo.setModelName(DeviceUtils.Companion.getModelName());
                if (cameraParam.getSupportedFlashModes() != null) {
                    // Flash counts as available only when torch mode is listed, since startFlash
                    // uses torch; a null mode list means no flash.
                    cInfo.setFlashAvailable(cameraParam.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH));
                } else {
                    cInfo.setFlashAvailable(false);
                }
                cInfo.setImageFormat("NV21"); //les frames du SurfaceViewRenderer sont renseignées avec l'image encodée en NV21...
                cInfo.setVideoFormat("MPEG_4"); //le format d'évidence

                //propriétés physiques de la caméra
                cInfo.setHardWareLevel(null);
                cInfo.setCanRecordAndGrabPreviews(true);

                //propriétés dimensionnelles de la caméra
                cInfo.setHorizontalViewAngle((double) cameraParam.getHorizontalViewAngle());
                cInfo.setVerticalViewAngle((double) cameraParam.getVerticalViewAngle());
                cInfo.setFocalLength(cameraParam.getFocalLength());
                cInfo.setSensorSize(computeSensorSize(cameraParam));

                //réglages de la caméra
                cInfo.setZoom(cameraParam.getZoom());
                cInfo.setAntiBanding(cameraParam.getAntibanding());
                cInfo.setSceneMode(cameraParam.getSceneMode());

                //réglages de l'exposition
                cInfo.setExposureCompensation(cameraParam.getExposureCompensation());
                cInfo.setAutoExposureLocked(cameraParam.getAutoExposureLock());
                cInfo.setAutoExposureLockSupported(cameraParam.isAutoExposureLockSupported());

                //réglages de la balance des blancs
                cInfo.setAutoWhiteBalanceLocked(cameraParam.getAutoWhiteBalanceLock());
                cInfo.setAutoWhiteBalanceLockSupported(cameraParam.isAutoWhiteBalanceLockSupported());

                //propriétés vidéo
                cInfo.setVideoStabilized(cameraParam.getVideoStabilization());
                cInfo.setVideoStabilizationSupported(cameraParam.isVideoStabilizationSupported());

                camera.release();

                LoggingService.writeLog(TAG, "getAllCameraInfos() > characteristics :" + cInfo, EnumLogLevel.DEBUG, null);

                camArray.add(cInfo);
            } catch (RuntimeException e) {
                if (camera != null) {
                    camera.release();
                }
                LoggingService.writeLog(TAG, "La caméra " + i + " n'est pas accessible. Erreur lors de la récupération des informations.", EnumLogLevel.ERROR, e);
            }
        }
        return camArray;
    }

    @Override
    public SurfaceViewRenderer getCameraView() {
        return cameraView;
    }

    @Override
    public void openCamera() {
        try {
            // The permit is held while the camera is opened and configured. isStarted is set
            // before the permit is released, so an attach waiting on the permit sees a started
            // camera. Preview and picture sizes must be among those the camera supports (as listed
            // by getAllCameraInfos), or setParameters throws and the catch below reports
            // NO_CAMERA.
            semaphore.acquire();
            LoggingService.writeLog(TAG, "Opening camera", EnumLogLevel.DEBUG, null);
            mCamera = Camera.open(mCharacteristics.getCameraID());
            mCamera.setErrorCallback(this);
            Camera.Parameters cameraParams = mCamera.getParameters();
            // Called after mCamera is assigned because the computed orientation is applied only
            // when a camera is open.
            setCameraDisplayOrientation();

            cameraParams.setPreviewSize(mCharacteristics.getPreviewSize().getWidth(), mCharacteristics.getPreviewSize().getHeight());
            cameraParams.setPictureSize(mCharacteristics.getPictureSize().getWidth(), mCharacteristics.getPictureSize().getHeight());
            cameraParams.setPictureFormat(ImageFormat.JPEG);
            mCamera.setParameters(cameraParams);

            logOpenedCamera();

            isStarted = true;
            // Released before the pending texture is applied because handleSetSurfaceTexture
            // acquires the same single permit; keeping it would block this thread on itself.
            semaphore.release();

            // A texture received before the camera was opened is applied now, outside the lock.
            if (isTextureReady) {
                LoggingService.writeLog(TAG, "Opening camera, setting texture", EnumLogLevel.DEBUG, null);
                SurfaceTexture pendingTexture = texture;
                // The pending fields are cleared before the call so the texture cannot be applied
                // a second time.
                isTextureReady = false;
                texture = null;
                handleSetSurfaceTexture(pendingTexture);
            }
        } catch (RuntimeException e) {
            // The permit is still held here: openCamera's own, or the one handleSetSurfaceTexture
            // took before throwing. The camera opened is released when the failure stops the view.
            semaphore.release();
            LoggingService.writeLog(TAG, "La caméra " + mCharacteristics.getCameraID() + " n'est pas accessible. Erreur lors de l'ouverture.", EnumLogLevel.ERROR, e);
            iFinalResultListener.onSdkFailed(new ErrorMsg(IdcheckioError.NO_CAMERA, null, "No camera available for session, did you grant permission?"), true);
        } catch (InterruptedException e) {
            // Interruption can only come from acquire, before anything is opened, so no permit is
            // held and nothing beyond the log is reported.
            LoggingService.writeLog(TAG, "The camera1Service thread has been interrupted.", EnumLogLevel.ERROR, e);
        }
    }

    public boolean isPortrait() {
        // Reads mContext, so it works only after startCamera.
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Combines the sensor mounting angle with the display rotation. Back camera: (orientation -
     * degrees + 360) % 360; a sensor at 90 with the display at 90 gives 0. The front camera
     * mirrors the preview, so the sum is inverted: a sensor at 270 with the display at 0 gives
     * 270, then (360 - 270) % 360 = 90.
     */
    public void setCameraDisplayOrientation() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (mCharacteristics.getFacing() == Facing.FRONT) {
            result = (mCharacteristics.getOrientationValue() + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (mCharacteristics.getOrientationValue() - degrees + 360) % 360;
        }

        // Compensation du bug
        if (android.os.Build.MODEL.equals("Nexus 5X") && mCharacteristics.getFacing() == Facing.FRONT)
            result = (result + 180) % 360;

        // Before the camera is open, the value is computed but not applied.
        if (mCamera != null) {
            mCamera.setDisplayOrientation(result);
        }
    }

    @Override
    public void handleSetSurfaceTexture(SurfaceTexture surfaceTexture) {
        try {
            semaphore.acquire();
            if (isStarted && mCamera != null) {
                LoggingService.writeLog(TAG, "Camera started, applying texture", EnumLogLevel.DEBUG, null);
                // Frame-available events on the texture go to the renderer.
                surfaceTexture.setOnFrameAvailableListener(cameraView);
                mCamera.setPreviewTexture(surfaceTexture);
                mCamera.startPreview();
                if (mCharacteristics.getCaptureType() == CameraType.PREVIEW) {
                    // Passing null first stops the earlier callback and clears its buffer queue,
                    // so the freshly sized buffer is the only one queued.
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.setPreviewCallbackWithBuffer(this);
                    synchronized (imageBuffer) {
                        imageBuffer = new byte[getBufferLength()];
                        mCamera.addCallbackBuffer(imageBuffer);
                    }
                } else {
                    camera1AutoFocusService.startAutofocus();
                }
                iCameraCallback.sendCallbackMessage(ZmqProtobuf.CameraResponse.newBuilder().setOk(true).setHFov(currentHFov()).build());
            } else {
                LoggingService.writeLog(TAG, "Camera not started, saving the current texture", EnumLogLevel.DEBUG, null);
                isTextureReady = true;
                texture = surfaceTexture;
            }
            semaphore.release();
        } catch (IOException e) {
            // Reached when setPreviewTexture fails: the permit is given back, a failed
            // CameraResponse is sent, the camera is released and error code 10001 goes to the
            // exception listener.
            semaphore.release();
            iCameraCallback.sendCallbackMessage(ZmqProtobuf.CameraResponse.newBuilder().setOk(false).build());
            stop();
            iCameraException.onCameraError(10001);
        } catch (InterruptedException e) {
            LoggingService.writeLog(TAG, "The camera1Service thread has been interrupted.", EnumLogLevel.ERROR, e);
        }
    }

    public void setCamera1AutoFocusService(Camera1AutoFocusService camera1AutoFocusService) {
        this.camera1AutoFocusService = camera1AutoFocusService;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Exposes the live camera, null while closed.
     */
    public Camera getmCamera() { return mCamera; }

    @Override
    public void onError(int error, Camera camera) {
        isStarted = false;
        LoggingService.writeLog(TAG, "Camera error : " + error, EnumLogLevel.ERROR, null);
        if (error == Camera.CAMERA_ERROR_EVICTED) {
            iCameraException.onCameraDisconnection();
        } else {
            stop();
            iCameraException.onCameraError(error);
        }
    }

    /**
     * Each attempt cancels running autofocus and requests a one-shot focus, and the capture
     * happens in its callback. With MAX_MEASUREMENTS at 5, failed focus on tries 1 to 4 starts
     * another try, and the fifth failure captures anyway, as long as the camera stays open.
     */
    private void retryTakePicture(boolean isManualCapture) {
        // Camera officiellement à 0 ou arret en urgence
        if (camera1AutoFocusService == null || mCamera == null) {
            return;
        }
        camera1AutoFocusService.stopAutoFocus();
        camera1AutoFocusService.oneShotFocus(mCamera, new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (mCamera != null) {
                    try {
                        ++tryAutoFocusCnt;
                        LoggingService.writeLog(TAG, "takePicture Autofocus " + (success ? "OK" : "KO"), EnumLogLevel.VERBOSE, null);
                        if (success) {
                            // This service is the JPEG callback, so the result arrives in
                            // onPictureTaken; the shutter and raw callbacks are not used.
                            mCamera.takePicture(null, null, Camera1Service.this);
                        } else {
                            if (tryAutoFocusCnt < MAX_MEASUREMENTS) {
                                retryTakePicture(isManualCapture);
                            } else {
                                LoggingService.writeLog(TAG, "takePicture Autofocus KO " + tryAutoFocusCnt + " times => taking photo", EnumLogLevel.DEBUG, null);
                                mCamera.takePicture(null, null, Camera1Service.this);
                            }
                        }
                    } catch (RuntimeException e) {
                        // A capture or retry that throws is attempted once more without focusing;
                        // if that also throws, TAKE_PICTURE_FAILED goes to the exception listener.
                        LoggingService.writeLog(TAG, "Take picture failed because of an hardware error or a low-level error.", EnumLogLevel.ERROR, e);
                        if (mCamera != null) {
                            try {
                                mCamera.takePicture(null, null, Camera1Service.this);
                            } catch (RuntimeException ex) {
                                LoggingService.writeLog(TAG, "Take picture is blocked, we can't take a picture.", EnumLogLevel.ERROR, e);
                                iCameraException.onCameraError(EnumInternalError.TAKE_PICTURE_FAILED.getCode());
                            }
                        }
                    }
                }
            }
        });

    }

    //camera picture callback
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // The JPEG bytes are sent as they are, labelled with the configured picture size and not
        // decoded. A null result is ignored, and preview is then not restarted.
        if (bytes != null) {
            LoggingService.writeLog(TAG, "picture taken and not null", EnumLogLevel.VERBOSE, null);
            ZmqProtobufResponse.Image image = ZmqProtobufResponse.Image.newBuilder()
                    .setData(ByteString.copyFrom(bytes, 0, bytes.length))
                    .setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
                    .setWidth(mCharacteristics.getPictureSize().getWidth())
                    .setHeight(mCharacteristics.getPictureSize().getHeight())
                    .build();
            iCameraCallback.sendCallbackMessage(image);
            LoggingService.writeLog(TAG, "picture sent", EnumLogLevel.DEBUG, null);
            // Une fois prise, relancer l'aperçu
            mCamera.startPreview();
        }
    }

    private void logOpenedCamera() {
        if (mCharacteristics != null) {
            // The legacy API exposes no hardware level, so it is traced as unsupported.
            RemoteTrace.trace("Camera API : hardwareLevel=unsupported!");

            LoggingService.writeLog(TAG, "Camera ACTIVATED : cameraID=" + mCharacteristics.getCameraID() + ", facing=" + mCharacteristics.getFacing() + " -> hardwareLevel=unsupported!", EnumLogLevel.DEBUG, null);
        }
    }

    //camera preview callback
    @Override
    public void onPreviewFrame(byte[] bytes, @SuppressWarnings("unused") Camera camera) {
        // Forwards each frame as NV21 (the camera's default preview format, which is never changed
        // here) with the configured size and a millisecond timestamp: camera nanoseconds /
        // 1000000, so 5000000000 ns gives 5000 ms. The post-increment lets cpt values 0 to 4
        // through, so the first five frames report measurements.
        LoggingService.writeLog(TAG, "onPreviewFrame", EnumLogLevel.VERBOSE, null);
        iCameraCallback.sendPreview(bytes, mCharacteristics.getPreviewSize().getWidth(), mCharacteristics.getPreviewSize().getHeight(), ZmqProtobufResponse.eImageFormat.ImageFormat.NV21, Timer.INSTANCE.getCameraNanoTime() / 1000000);
        if (cpt++ < MAX_MEASUREMENTS) {
            logCharacteristics();
        }
    }

    /**
     * Acknowledges a lock or unlock request with OK or KO; skipped when no callback was supplied.
     */
    private void sendCallbackMessage(ZmqProtobuf.Request.Kind requestKind, ZmqProtobuf.Response.Status statusResult) {
        if (iCameraCallback != null) {
            iCameraCallback.sendCallbackMessage(ZmqProtobuf.Response.newBuilder().setRequest(requestKind).setStatus(statusResult).build());
        }
    }

    /**
     * The buffered callback is detached before preview stops so no frame is delivered to a camera
     * being released; nulling mCamera afterwards is what the null checks elsewhere depend on. With
     * no camera open, only the flags and the debug overlay's video start timestamp are reset.
     */
    private void stop() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        isStarted = false;
        DebugQuadView.Companion.setVideoStartTs(0);
    }
}
