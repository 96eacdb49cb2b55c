/*
 * Calls Idcheckio.activate the way the app does and checks the callback's success flag, its error
 * type and the init status in three cases: no licence asset, a licence asset the licence module
 * refuses, and no camera permission. The callback appends to successes and errors in step, so
 * index i of both lists belongs to the i-th answer. Tests wait on the size of successes before
 * asserting anything.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Looper;

import com.welnolin.idcheckio.sdk.bean.SdkEnvironment;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioCallback;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.engine.StandInEngine;

/** Idcheckio.activate, called as the app calls it (SdkUtils.initSdk). */
@RunWith(RobolectricTestRunner.class)
public class IdcheckioActivateTest {

    /**
     * Holds the asset archive built by the licence test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private final List<Boolean> successes = new ArrayList<>();
    private final List<ErrorMsg> errors = new ArrayList<>();
    /**
     * Records every answer, the success flag and the message side by side.
     */
    private final IdcheckioCallback callback = (success, msg) -> {
        successes.add(success);
        errors.add(msg);
    };

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void activate(String licence) {
        // The four flags and SdkEnvironment.PROD are the same in every call, so only the licence
        // name changes between tests.
        Idcheckio.activate(licence, callback, activity, true, true, true, true, SdkEnvironment.PROD);
    }

    @Test
    public void missingLicenceFailsAndSoDoesTheNextActivate() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // The message must end with the name plus .axt: the asset looked up is named after the
        // licence with that extension.
        activate("YOUR_IDCHECKIO_TOKEN");
        SdkTestState.await(() -> successes.size() == 1);
        assertEquals(List.of(false), successes);
        assertEquals(IdcheckioError.MISSING_LICENSE_FILE, errors.get(0).getType());
        assertTrue(errors.get(0).getMessage().endsWith("YOUR_IDCHECKIO_TOKEN.axt"));
        assertEquals(InitStatus.FAILED, Idcheckio.getInitStatus());

        // The native library is loaded by now; a second activate must not report success.
        activate("YOUR_IDCHECKIO_TOKEN");
        // The second answer must also fail with the same error, and the status must stay FAILED.
        SdkTestState.await(() -> successes.size() == 2);
        assertEquals(List.of(false, false), successes);
        assertEquals(IdcheckioError.MISSING_LICENSE_FILE, errors.get(1).getType());
        assertEquals(InitStatus.FAILED, Idcheckio.getInitStatus());
    }

    @Test
    public void licenceFileIsReadAndRefusedByTheLicenceModule() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A dummy file, in this test's own asset archive: no licence ships with the code.
        File archive = temp.newFile("assets.zip");
        // An archive with a single entry under assets/; activate is given the entry's name without
        // .axt.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("assets/dummy-licence.axt"));
            zip.write("not a licence".getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager.addAssetPath is hidden API, so it is called by reflection to add the
        // archive to the activity's assets.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), archive.getPath());

        activate("dummy-licence");
        SdkTestState.await(() -> successes.size() == 1);

        assertEquals(List.of(false), successes);
        assertEquals(IdcheckioError.INVALID_LICENSE_FILE, errors.get(0).getType());
        // The refusal message names the app's package.
        assertTrue(errors.get(0).getMessage().contains(activity.getPackageName()));
        assertFalse(Idcheckio.getInitStatus() == InitStatus.SUCCESS);
        // A refused licence leaves the engine with no resources path.
        assertNull(StandInEngine.get().resourcesPath());
    }

    @Test
    public void missingCameraPermissionPromptsAndWaitsForTheAnswer() throws Exception {
        // No camera permission yet: activate asks for it and does not answer; idling the main
        // looper lets the request be made.
        activate("YOUR_IDCHECKIO_TOKEN");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(successes.isEmpty());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        String[] camera = {Manifest.permission.CAMERA};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // verifyPermissions is true only for the request's own code with a granted result; a
        // denied result, an empty result array or another request code each give false.
        assertFalse(Idcheckio.verifyPermissions(request.requestCode, camera, new int[] {PackageManager.PERMISSION_DENIED}));
        assertFalse(Idcheckio.verifyPermissions(request.requestCode, camera, new int[0]));
        assertFalse(Idcheckio.verifyPermissions(request.requestCode + 1, camera, granted));
        assertTrue(Idcheckio.verifyPermissions(request.requestCode, camera, granted));

        // Granted: the caller activates again and the licence is looked for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // verifyPermissions does not resume activation by itself; the caller calls activate again
        // and now gets as far as the licence lookup.
        activate("YOUR_IDCHECKIO_TOKEN");
        SdkTestState.await(() -> successes.size() == 1);
        assertEquals(IdcheckioError.MISSING_LICENSE_FILE, errors.get(0).getType());
    }
}
