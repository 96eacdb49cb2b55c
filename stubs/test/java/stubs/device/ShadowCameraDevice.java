// Stands in for the phone's camera hardware behind android.hardware.Camera (the Camera1 API), on top
// of Robolectric's ShadowCamera: a camera the host registers (facing, torch, the JPEG its sensor
// gives) describes itself as a device driver does, runs its preview (one frame per queued callback
// buffer, about 30 per second), focuses and takes pictures, each answer coming later on the looper
// that opened it, as the driver's callbacks do.
package stubs.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static final long FRAME_MS = 33;
    private static final long FOCUS_MS = 100;
    private static final long EXPOSURE_MS = 150;
    private static final Map<Integer, byte[]> pictures = new HashMap<>();
    private static final Map<Integer, Boolean> torches = new HashMap<>();

    @RealObject
    private Camera camera;
    private int cameraId;
    private final Handler driver = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Camera.PreviewCallback bufferedCallback;
    private Camera.AutoFocusCallback focusCallback;

    /** The host registers camera {@code id}: where it faces, whether it has a torch, the JPEG it shoots. */
    public static void install(int id, int facing, boolean torch, byte[] jpeg) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        addCameraInfo(id, info);
        torches.put(id, torch);
        pictures.put(id, jpeg.clone());
    }

    @Resetter
    public static void forget() {
        pictures.clear();
        torches.clear();
        clearCameraInfo();
    }

    /** Opens the camera; its parameters (kept per id by ShadowCamera) get what a driver reports. */
    @Implementation
    protected static Camera open(int cameraId) {
        Camera opened = ShadowCamera.open(cameraId);
        ShadowCameraDevice device = Shadow.extract(opened);
        device.cameraId = cameraId;
        Camera.Parameters parameters = opened.getParameters();
        if (parameters.get("focal-length") == null) {
            parameters.set("focal-length", "4.2");
            parameters.set("horizontal-view-angle", "62.0");
            parameters.set("vertical-view-angle", "48.0");
            parameters.set("focus-mode-values", "auto,fixed");
            parameters.set("focus-mode", "auto");
            if (Boolean.TRUE.equals(torches.get(cameraId))) {
                parameters.set("flash-mode-values", "off,torch");
                parameters.set("flash-mode", "off");
            }
        }
        return opened;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        nextFrame();
    }

    /** Passing null also drops the queued buffers, as the driver does. */
    @Implementation
    protected synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        bufferedCallback = callback;
        if (callback == null) {
            buffers.clear();
        }
    }

    @Implementation
    protected synchronized void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
        nextFrame();
    }

    /** The next frame fills the oldest queued buffer, while the preview runs. */
    private void nextFrame() {
        driver.postDelayed(() -> {
            byte[] frame;
            Camera.PreviewCallback callback;
            synchronized (this) {
                if (!isPreviewing() || isReleased() || bufferedCallback == null || buffers.isEmpty()) {
                    return;
                }
                frame = buffers.poll();
                callback = bufferedCallback;
            }
            Arrays.fill(frame, (byte) 0x80); // a flat grey scene
            callback.onPreviewFrame(frame, camera);
        }, FRAME_MS);
    }

    /** Focus always settles; a cancel before it does drops the answer. */
    @Implementation
    protected synchronized void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        focusCallback = callback;
        driver.postDelayed(() -> {
            Camera.AutoFocusCallback settled;
            synchronized (this) {
                settled = focusCallback;
                focusCallback = null;
                if (settled == null || isReleased()) {
                    return;
                }
                super.cancelAutoFocus();
            }
            settled.onAutoFocus(true, camera);
        }, FOCUS_MS);
    }

    @Implementation
    protected synchronized void cancelAutoFocus() {
        super.cancelAutoFocus();
        focusCallback = null;
    }

    /** Stops the preview (restarted by startPreview) and hands over the sensor's JPEG. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        byte[] picture = pictures.getOrDefault(cameraId, new byte[0]).clone();
        driver.postDelayed(() -> {
            if (isReleased()) {
                return;
            }
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, camera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, camera);
            }
        }, EXPOSURE_MS);
    }
}
