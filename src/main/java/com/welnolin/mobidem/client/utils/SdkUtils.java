/*
 * Keeps one process-wide wrapper around the Idcheckio capture SDK, holding whether activation was
 * requested and the last capture result. initSdk must run before takeIdCaptureSdk or
 * takeSelfieCaptureSdk, which both go through takeCaptureSdk. That method checks the local flag
 * and then the SDK's init status before it starts a capture activity for result. If a check fails,
 * it reports the reason through an optional ErrorSmartSdkCapture instead. The setup methods build
 * the capture views, and the permission helpers make sure the camera permission is granted before
 * a capture starts.
 */
package com.welnolin.mobidem.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welnolin.idcheckio.sdk.bean.ConfirmationType;
import com.welnolin.idcheckio.sdk.bean.DataRequirement;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.Extraction;
import com.welnolin.idcheckio.sdk.bean.FaceDetection;
import com.welnolin.idcheckio.sdk.bean.FileSize;
import com.welnolin.idcheckio.sdk.bean.Forceable;
import com.welnolin.idcheckio.sdk.bean.Orientation;
import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.welnolin.idcheckio.sdk.component.IdcheckioView;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioCallback;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.mobidem.client.BuildConfig;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.createIdentity.CaptureActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CaptureLivenessActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkUtils  implements IdcheckioCallback  {

    private static final String TAG = "SdkUtils";

    /**
     * Shared by all callers; the private constructor stops any other instance, so the init flag
     * and the saved result are global to the process.
     */
    public static final SdkUtils INSTANCE = new SdkUtils();

    /**
     * Receives capture failures; takeCaptureSdk calls smartSdkNotInitializedError when initSdk has
     * not run, and smartSdkNotActivatedError when the SDK status is neither SUCCESS nor
     * WAITING_FOR_RESTART.
     */
    public interface ErrorSmartSdkCapture {
        void smartSdkNotActivatedError();

        void smartSdkNotInitializedError();

        void smartSdkErrorDuringCapture();
    }

    /**
     * Set as soon as activate has been called, not when it succeeds, so takeCaptureSdk must still
     * check Idcheckio.getInitStatus separately.
     */
    private boolean isSdkInit = false;
    /**
     * Null until saveSdkResult stores a result, and replaced by each later save, including a save
     * of null.
     */
    private IdcheckioResult sdkResult = null;

    /**
     * Request code passed with every permission request here, so a permission result handler can
     * recognise these requests.
     */
    public static final int REQUEST_PERMISSIONS = 0;

    private SdkUtils() {}

    @Nullable
    public IdcheckioResult getSdkResult() {
        return this.sdkResult;
    }

    public void initSdk(@NonNull Activity activity) {
        if (!this.isSdkInit) {
            // Registers this object as the callback, so onInitEnd receives the outcome; because of
            // the flag, later calls do nothing, even if this activation failed.
            Idcheckio.activate("YOUR_IDCHECKIO_TOKEN", this, activity, true, true, true, true, BuildConfig.SdkEnvironment_2);
            this.isSdkInit = true;
        }
    }

    @Override
    public void onInitEnd(boolean b, @Nullable ErrorMsg errorMsg) {
        if (!b && errorMsg != null) {
            errorMsg.getMessage();
        }
    }

    /**
     * Asks only for the given permission; it takes the dialog arguments so it can be called
     * straight from the OK button listener below.
     */
    public static void requestCameraPermission(@NonNull Activity activity, @NonNull String permission, @NonNull DialogInterface dialogInterface, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, SdkUtils.REQUEST_PERMISSIONS);
    }

    public void saveSdkResult(@Nullable IdcheckioResult sdkResult) {
        this.sdkResult = sdkResult;
    }

    /**
     * Setup view to acquire an identity document with IdcheckioView
     *
     * @param callback the interaction listener
     * @return idcheckioView
     */
    @NonNull
    public IdcheckioView setupSdkForIdCapture(@NonNull IdcheckioInteractionInterface callback) {
        IdcheckioView.Builder idCheckBuilder = new IdcheckioView.Builder();
        // Forces a scan of both sides: side one must give decoded data, side two uses REJECT, and
        // both look for a face.
        idCheckBuilder.docType(DocumentType.ID);
        idCheckBuilder.listener(callback);
        idCheckBuilder.scanBothSides(Forceable.FORCED);
        idCheckBuilder.sideOneExtraction(new Extraction(DataRequirement.DECODED, FaceDetection.ENABLED));
        idCheckBuilder.sideTwoExtraction(new Extraction(DataRequirement.REJECT, FaceDetection.ENABLED));
        idCheckBuilder.confirmAbort(true);
        idCheckBuilder.confirmType(ConfirmationType.DATA_OR_PICTURE);
        idCheckBuilder.orientation(Orientation.LANDSCAPE);
        idCheckBuilder.maxPictureFilesize(FileSize.THREE_MEGA_BYTES);
        idCheckBuilder.style(R.style.SdkCustomStyle);

        return idCheckBuilder.build();
    }

    /**
     * Setup view to run a liveness capture with IdcheckioView
     *
     * @param callback           the interaction listener
     * @param securitySwingToken the token given to the sdk, if any
     * @return idcheckioView
     */
    @NonNull
    public IdcheckioView setupSdkForLiveness(@NonNull IdcheckioInteractionInterface callback, @Nullable String securitySwingToken) {
        IdcheckioView.Builder idCheckBuilder = new IdcheckioView.Builder();
        idCheckBuilder.docType(DocumentType.LIVENESS);
        idCheckBuilder.listener(callback);

        // The token is passed only when one is given; with null, the builder keeps its own
        // default.
        if(securitySwingToken != null) {
            idCheckBuilder.token(securitySwingToken);
        }

        idCheckBuilder.orientation(Orientation.PORTRAIT);
        idCheckBuilder.confirmAbort(true);
        idCheckBuilder.style(R.style.SdkCustomStyle);

        return idCheckBuilder.build();
    }

    public void stopSdk() {
        Idcheckio.getInitStatus().name();
        Idcheckio.stop();
    }

    public void takeIdCaptureSdk(@NonNull Activity activity, final int requestCode, @Nullable ErrorSmartSdkCapture errorSdkCaptureCallback) {
        takeCaptureSdk(activity, requestCode, errorSdkCaptureCallback, false, null);
    }

    public void takeSelfieCaptureSdk(@NonNull Activity activity, final int requestCode, @Nullable ErrorSmartSdkCapture errorSdkCaptureCallback, @Nullable String securitySwingToken) {
        takeCaptureSdk(activity, requestCode, errorSdkCaptureCallback, true, securitySwingToken);
    }

    private void takeCaptureSdk(@NonNull Activity activity, final int requestCode, @Nullable ErrorSmartSdkCapture errorSdkCaptureCallback, boolean isSelfieMode, @Nullable String useSecuritySwing) {
        // Checks run in order: the local flag first, then the SDK status; for example, after
        // initSdk, a status of WAITING_FOR_RESTART still lets the capture start.
        if (this.isSdkInit) {
            if (Idcheckio.getInitStatus() == InitStatus.SUCCESS || Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART) {
                Intent captureActivity;
                // The liveness screen needs both selfie mode and a token; a selfie request without
                // a token opens the same CaptureActivity as an ID capture.
                if(isSelfieMode && useSecuritySwing != null) {
                    captureActivity = CaptureLivenessActivity.getIntent(activity, useSecuritySwing);
                }else{
                    captureActivity = CaptureActivity.getIntent(activity);
                }

                // The outcome comes back to this activity's onActivityResult, tagged with
                // requestCode.
                activity.startActivityForResult(captureActivity, requestCode);
            } else {
                if (errorSdkCaptureCallback != null) {
                    errorSdkCaptureCallback.smartSdkNotActivatedError();
                }
            }
        } else {
            if (errorSdkCaptureCallback != null) {
                errorSdkCaptureCallback.smartSdkNotInitializedError();
            }
        }
    }

    /**
     * Returns true only if CAMERA is already granted. Otherwise it starts a request, either
     * directly or through a rationale dialog, and returns false, so the caller must wait for the
     * permission result before capturing.
     */
    public boolean checkAndRequestPermissions(@NonNull final Activity activity) {
        int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> newListPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        // process permissions
        if (!listPermissionsNeeded.isEmpty()) {
            for (String permissionNeeded : listPermissionsNeeded) {
                // When a rationale is due, the request is made only from the dialog's OK button;
                // if the activity is finishing, no dialog is shown and no request is made on this
                // call.
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionNeeded)) {
                    if (!activity.isFinishing()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_WelnoLin_Mobidem_Dialog);
                        builder.setMessage(R.string.permission_idcheckio_sdk_rationale);
                        builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> requestCameraPermission(activity, permissionNeeded, dialogInterface, which));
                        builder.setCancelable(false);
                        builder.show();
                    }
                } else {
                    // Permissions that need no rationale are gathered and requested together in
                    // one call below.
                    newListPermissionsNeeded.add(permissionNeeded);
                }
            }

            if(!newListPermissionsNeeded.isEmpty()) {
                String[] permissions = new String[newListPermissionsNeeded.size()];
                permissions = newListPermissionsNeeded.toArray(permissions);
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
            }

            return false;
        }

        return true;
    }

    /**
     * CAMERA is seeded as granted, and each reported result overrides its entry. Returns true only
     * if every entry is PERMISSION_GRANTED; an interrupted request (no results) returns false.
     */
    public boolean verifyPermissions(String[] permissions, int[] grantResult) {
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // Fill with results
        if(grantResult.length > 0) {
            // Expects grantResult to hold one entry per permission; for example, {CAMERA} with
            // {PERMISSION_DENIED} overwrites the seeded entry, and the method then returns false.
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResult[i]);
            }
        } else {
            return false;
        }

        // Any entry that is not granted fails the check, including one for a permission other than
        // CAMERA.
        for(Integer res : perms.values()) {
            if(res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
