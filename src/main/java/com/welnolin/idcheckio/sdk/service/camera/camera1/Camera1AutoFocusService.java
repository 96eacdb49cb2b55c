package com.welnolin.idcheckio.sdk.service.camera.camera1;

import android.graphics.Rect;
import android.hardware.Camera;

import com.welnolin.idcheckio.sdk.bean.AutoFocusStatus;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel;
import com.welnolin.idcheckio.sdk.service.camera.AutoFocusService;
import com.welnolin.idcheckio.sdk.service.log.LoggingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs repeated one-shot autofocus through a Timer. Each autofocus callback schedules the next
 * attempt. UNAVAILABLE, STOPPED (stopAutoFocus, until startAutofocus), a null camera or an ignored
 * callback ends the loop. The Timer task runs on its own thread, so the methods it can race with
 * are synchronized.
 */
public class Camera1AutoFocusService implements AutoFocusService {
    private static final String TAG                      = "Camera1AutoFocusService";
    /**
     * Delays in milliseconds: 2500 after success or BLOCK, 500 after a failure below the block
     * threshold.
     */
    private static final int AUTOFOCUS_TIMER = 2500;
    private static final int AUTOFOCUS_FAIL_TIMER = 500;

    private Camera1Service   mCameraService;
    private final DocumentType docType;

    private Timer            autofocusTimer;

    private AutoFocusStatus autofocusStatus = AutoFocusStatus.FAIL;
    /**
     * Counts consecutive failed focuses. It is reset on success and by startAutofocus.
     */
    private int countBeforeBlocked   = 0;

    public Camera1AutoFocusService(Camera1Service cameraService, DocumentType mDocType) {
        LoggingService.writeLog(TAG, "Creating AutoFocusService", EnumLogLevel.DEBUG, null);
        mCameraService = cameraService;
        docType = mDocType;
        mCameraService.setCamera1AutoFocusService(this);
    }

    /**
     * Each call cancels the previous Timer, so its thread ends and a single task is pending, then
     * creates a new one; a task already running when stopAutoFocus cancels finds STOPPED. The task
     * runs on the Timer thread.
     */
    private synchronized void schedule(long timer) {
        if (autofocusStatus != AutoFocusStatus.STOPPED) {
            if (autofocusTimer != null) {
                autofocusTimer.cancel();
            }
            autofocusTimer = new Timer();
            autofocusTimer.schedule(new TimerTask() {
                public void run() {
                    LoggingService.writeLog(TAG, "Focusing in progress...", EnumLogLevel.DEBUG, null);
                    oneShotFocus();
                }
            }, timer);
        }
    }

    public synchronized AutoFocusStatus getAutoFocusStatus() {
        return this.autofocusStatus;
    }

    private final Camera.AutoFocusCallback onAutoFocusCallback =
            new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    // The camera calls back on its own looper, so the status is read and set
                    // under the same lock as stopAutoFocus.
                    synchronized (Camera1AutoFocusService.this) {
                        // Callbacks that arrive while not IN_PROGRESS are ignored and do not
                        // reschedule.
                        if (autofocusStatus == AutoFocusStatus.IN_PROGRESS) {
                            LoggingService.writeLog(TAG, "onAutoFocus - success : " + success, EnumLogLevel.DEBUG, null);
                            long timer = AUTOFOCUS_TIMER;
                            if (success) {
                                autofocusStatus = AutoFocusStatus.SUCCESS;
                                countBeforeBlocked = 0;
                            } else {
                                // Example: the first two failures retry after 500 ms. The third
                                // consecutive failure sets BLOCK and retries after 2500 ms.
                                countBeforeBlocked++;
                                if (countBeforeBlocked < 3) {
                                    autofocusStatus = AutoFocusStatus.FAIL;
                                    timer = AUTOFOCUS_FAIL_TIMER;
                                } else {
                                    autofocusStatus = AutoFocusStatus.BLOCK;
                                }
                            }
                            schedule(timer);
                        } else {
                            LoggingService.writeLog(TAG, "Autofocus called by system (not requested)", EnumLogLevel.ERROR, null);
                        }
                    }
                }
            };

    public synchronized void oneShotFocus() {
        if (autofocusStatus == AutoFocusStatus.STOPPED) {
            return;
        }
        try {
            Camera camera = mCameraService.getmCamera();
            // UNAVAILABLE refuses all attempts. A null camera only logs and does not reschedule.
            if (camera != null && autofocusStatus != AutoFocusStatus.UNAVAILABLE) {
                autofocusStatus = AutoFocusStatus.IN_PROGRESS;
                camera.cancelAutoFocus();
                camera.autoFocus(onAutoFocusCallback);
            } else {
                LoggingService.writeLog(TAG, "oneShotFocus: Autofocus Not available", EnumLogLevel.ERROR, null);
            }
        } catch (Exception e) {
            LoggingService.writeLog(TAG, "oneShotFocus: Autofocus failed", EnumLogLevel.ERROR, e);
            // When a camera is present, the preview is restarted and another attempt follows in
            // 2500 ms.
            autofocusStatus = AutoFocusStatus.BLOCK;
            if (mCameraService.getmCamera() != null) {
                mCameraService.getmCamera().stopPreview();
                mCameraService.getmCamera().startPreview();
                schedule(AUTOFOCUS_TIMER);
            }
        }
    }

    /**
     * The caller's callback gets exactly one answer, false if the camera is missing, focus is
     * unavailable or the call throws. The status is left as it is: called after stopAutoFocus, it
     * stays STOPPED, so the loop cannot take the camera's focus back from this request.
     */
    public synchronized void oneShotFocus(Camera cam, Camera.AutoFocusCallback onOneShotFocusCallback) {
        try {
            if (cam != null && autofocusStatus != AutoFocusStatus.UNAVAILABLE) {
                cam.cancelAutoFocus();
                cam.autoFocus(onOneShotFocusCallback);
            } else {
                String msg = "oneShotFocus Autofocus Not available";
                if (cam == null) msg = "oneShotFocus No Camera";
                LoggingService.writeLog(TAG, msg, EnumLogLevel.ERROR, null);
                onOneShotFocusCallback.onAutoFocus(false, cam);
            }
        } catch (Exception e) {
            LoggingService.writeLog(TAG, "Autofocus failed", EnumLogLevel.ERROR, null);
            onOneShotFocusCallback.onAutoFocus(false, cam);
        }
    }

    public synchronized void startAutofocus() {
        // Cancelling first keeps a single scheduling loop running.
        stopAutoFocus();
        LoggingService.writeLog(TAG, "Starting AutoFocus", EnumLogLevel.DEBUG, null);

        String message = "Asking to start autofocus while camera is null";
        EnumLogLevel level = EnumLogLevel.WARN;
        Camera camera = mCameraService.getmCamera();
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            LoggingService.writeLog(TAG, "Supported Focus Modes : " + focusModes.toString(), EnumLogLevel.DEBUG, null);
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // For LIVENESS, focus and metering use one shared area, but only when the device
                // supports both.
                if (docType == DocumentType.LIVENESS && params.getMaxNumFocusAreas() > 0 && params.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    int x = -100;
                    int y = -100;

                    // Area coordinates span -1000..1000 around the centre, so this is a centred
                    // square one tenth of the frame wide, at the maximum weight of 1000.
                    Camera.Area focusArea = new Camera.Area(new Rect(x, y, x + 200, y + 200), 1000);
                    focusAreas.add(focusArea);
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(focusAreas);
                    params.setMeteringAreas(focusAreas);
                }
                camera.setParameters(params);
                // Resets state so the first attempt runs immediately with no failure history.
                autofocusStatus = AutoFocusStatus.FAIL;
                countBeforeBlocked = 0;
                schedule(0);
                return;
            } else {
                autofocusStatus = AutoFocusStatus.UNAVAILABLE;
                message = "Focus mode AUTO is not supported";
            }
        }

        // Reached when the camera is null or AUTO is unsupported. Both cases are logged at WARN.
        LoggingService.writeLog(TAG, message, level, null);

    }

    /**
     * Cancels the pending timer and sets STOPPED (UNAVAILABLE is kept): a focus already requested
     * or a timer task already running then neither focuses again nor reschedules.
     */
    public synchronized void stopAutoFocus() {
        if (autofocusStatus != AutoFocusStatus.UNAVAILABLE) {
            autofocusStatus = AutoFocusStatus.STOPPED;
        }
        if (autofocusTimer != null) {
            LoggingService.writeLog(TAG, "Stopping autofocus", EnumLogLevel.DEBUG, null);
            autofocusTimer.cancel();
            autofocusTimer = null;
        }
    }
}
