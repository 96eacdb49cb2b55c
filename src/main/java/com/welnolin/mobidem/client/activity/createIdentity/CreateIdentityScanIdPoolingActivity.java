/*
 * Uploads a captured identity document, then waits on the server's processing task and shows the
 * outcome. On a fresh start with the capture-result flag set, onCreate gets an authenticated API
 * client and declares a pending ID proof. It then uploads front and back images built from the
 * stored capture result and hands the returned task uid to launchRequestToCheck. The base waiting
 * activity then calls back through the onPooling methods. These lead to the workflow manager when
 * polling ends, the identity error screen on failure or timeout, and the server error screen on
 * request errors. resumeIdentity only changes where the back key leads and is kept across
 * recreation.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.Intent;
import android.os.Bundle;

import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.mobidem.client.activity.error.CreateIdentityScanIdErrorActivity;
import com.welnolin.mobidem.client.activity.error.ErrorActivity;
import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.ImageUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.SdkUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.ProofApi;
import io.swagger.client.model.Client;
import io.swagger.client.model.ProofStatus;
import io.swagger.client.model.ProofSummary;
import io.swagger.client.model.ProofType;
import io.swagger.client.model.Task;
import io.swagger.client.model.TaskError;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CreateIdentityScanIdPoolingActivity extends PoolingWaitActivity {
    private static final String TAG = "CreateIdentityActivity";

    // Key to save in bundle
    private static final String RESUME_IDENTITY_SCAN_BUNDLE = "RESUME_IDENTITY_SCAN_BUNDLE";
    private static final String RESULT_IDENTITY_BUNDLE = "RESULT_IDENTITY_BUNDLE";
    /**
     * The maximum delay is 30 times the call interval (300000 / 10000).
     */
    private static final long TIME_INTERVAL = 10000L;
    private static final long MAX_TIME = 300000L;

    private boolean resumeIdentity;

    @Override
    public void onBackPressed() {
        if(this.resumeIdentity) {
            IntentUtils.openResumeIdentityScanActivity(this);
        } else {
            IntentUtils.openCreateIdentityScanIdActivity(this);
        }
        // Unlike the capture screen, this screen finishes itself after opening the previous step.
        this.finish();
    }

    /**
     * Returns the scan step in both modes, so the step indicator is the same in resume mode.
     */
    @Override
    public StepNumericalViewManager retrieveStepManager() {
        return Steps.CREATE_IDENTITY_SCAN_STEP.retrieveStepManager();
    }

    @Override
    public long definePoolingCallInterval() {
        return TIME_INTERVAL;
    }

    @Override
    public long definePoolingMaxDelay() {
        return MAX_TIME;
    }

    @Override
    public void onPoolingEnded() {
        IntentUtils.openWorkflowManagerService(this, Step.ID);
    }

    @Override
    public void onPoolingError() {
        IntentUtils.openServerErrorActivity(this);
    }

    /**
     * No task error exists after a timeout, so the error screen opens without one.
     */
    @Override
    public void onPoolingAfterMaxTime() {
        showIdentityAccountErrorInUIThread(null);
    }

    @Override
    public void onPoolingFailed(final TaskError taskError) {
        showIdentityAccountErrorInUIThread(taskError);
    }

    /**
     * When the id call returns an error, open the server error screen
     */
    public void onErrorResponseTask(final ApiException e) {
        this.onPoolingError();

    }

    /**
     * Call this method if the id or selfie preparation failed because of an identity error.
     * @param taskError
     */
    private void showIdentityAccountErrorInUIThread(final TaskError taskError) {
        // NEW_TASK with CLEAR_TASK empties the task's back stack, so back from the error screen
        // cannot return to this waiting screen or the capture screens before it.
        Intent intent = new Intent(this, CreateIdentityScanIdErrorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (taskError != null) {
            intent.putExtra(ErrorActivity.ERROR_BUNDLE_TAG, taskError);
        }
        this.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode flag is saved so a recreated screen keeps the same back-key target.
        outState.putBoolean(RESUME_IDENTITY_SCAN_BUNDLE, resumeIdentity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        // A recreated activity takes only the saved mode and task uid and never reaches the upload
        // branch, so the proof and images are not posted a second time.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(CreateIdentityScanIdPoolingActivity.RESUME_IDENTITY_SCAN_BUNDLE)) {
                this.resumeIdentity = savedInstanceState.getBoolean(CreateIdentityScanIdPoolingActivity.RESUME_IDENTITY_SCAN_BUNDLE);
            }
            if(savedInstanceState.containsKey(IntentUtils.UID_TASK_BUNDLE)) {
                this.uidTask = savedInstanceState.getString(IntentUtils.UID_TASK_BUNDLE);
            }
        } else {
            if (bundle != null) {
                if (bundle.containsKey(CreateIdentityScanIdPoolingActivity.RESUME_IDENTITY_SCAN_BUNDLE)) {
                    this.resumeIdentity = this.getIntent().getExtras().getBoolean(CreateIdentityScanIdPoolingActivity.RESUME_IDENTITY_SCAN_BUNDLE);
                }
                // The upload starts only when the launch intent carries this flag set to true; a
                // missing or false flag leaves onCreate with nothing to send.
                if (bundle.containsKey(CreateIdentityScanIdPoolingActivity.RESULT_IDENTITY_BUNDLE)
                && bundle.getBoolean(CreateIdentityScanIdPoolingActivity.RESULT_IDENTITY_BUNDLE)) {
                    // The capture result is taken from SdkUtils once, before any network call, and
                    // both image files are later built from it.
                    IdcheckioResult sdkResult = SdkUtils.INSTANCE.getSdkResult();
                    // The proof summary declares an ID proof in PENDING status, tagged with an
                    // android client and a fixed build number sent as a string.
                    final ProofSummary proof = new ProofSummary();
                    proof.setType(ProofType.ID);
                    proof.setStatus(ProofStatus.PENDING);
                    Client client = new Client();
                    client.setOs("android");
                    client.setBuild(Integer.toString(2021032200));
                    proof.setClient(client);
                    // The API client is obtained asynchronously; the nested calls run only once it
                    // is ready, or the default token failure handling runs instead.
                    ApiUtils.getApiClient(this, new ApiUtils.ApiClientReadyCallback() {
                        /**
                         * Api Client Retrieve Success
                         *
                         * @param apiClient ApiClient create and authenticated
                         */
                        @Override
                        public void onApiClientReady(ApiClient apiClient) {
                            try {
                                ProofApi proofApi = new ProofApi();
                                // The new ProofApi is pointed at the ready client so both requests
                                // go through that authenticated client.
                                proofApi.apiClient = apiClient;
                                // Step one posts the proof summary; the images are prepared and
                                // uploaded only on its success, so a failure here leaves no files
                                // to clean up.
                                proofApi.proofPOSTSyncAsync(proof, new ApiCallback<Void>() {
                                    @Override
                                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                        CreateIdentityScanIdPoolingActivity.this.onErrorResponseTask(e);
                                    }

                                    @Override
                                    public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                                        // true builds the front image file and false the back;
                                        // either may be null, which the deletes below allow for.
                                        final File recto = ImageUtils.sdkResultToProofIdFile(sdkResult, true);
                                        final File verso = ImageUtils.sdkResultToProofIdFile(sdkResult, false);

                                        try {
                                            // Step two uploads both images for the ID proof type
                                            // and returns a Task whose uid is used to follow it.
                                            proofApi.proofPOSTFileAsync(ProofType.ID.toString(), recto, verso, new ApiCallback<Task>() {
                                                @Override
                                                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                                    // The temporary files are also removed on each
                                                    // failure path, both here and where the call throws.
                                                    if (recto != null) recto.delete();
                                                    if (verso != null) verso.delete();
                                                    CreateIdentityScanIdPoolingActivity.this.onErrorResponseTask(e);
                                                }

                                                @Override
                                                public void onSuccess(Task result, int statusCode, Map<String, List<String>> responseHeaders) {
                                                    if(result != null) {
                                                        if(result.getUid() != null) {
                                                            // The temporary image files are deleted once the
                                                            // server has returned a task uid or the upload failed.
                                                            if (recto != null) {
                                                                recto.delete();
                                                            }
                                                            if (verso != null) {
                                                                verso.delete();
                                                            }
                                                            // The uid goes into the inherited uidTask field, the
                                                            // same field onCreate restores from saved state,
                                                            // before the check is launched.
                                                            CreateIdentityScanIdPoolingActivity.this.uidTask = result.getUid();
                                                            CreateIdentityScanIdPoolingActivity.this.launchRequestToCheck(CreateIdentityScanIdPoolingActivity.this.uidTask);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                                                }

                                                @Override
                                                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                                                }
                                            });
                                        } catch (ApiException e) {
                                            // The upload call can also throw before sending; the
                                            // same cleanup and error path apply.
                                            if (recto != null) recto.delete();
                                            if (verso != null) verso.delete();
                                            CreateIdentityScanIdPoolingActivity.this.onErrorResponseTask(e);
                                        }
                                    }

                                    @Override
                                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {}
                                    @Override
                                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {}
                                });
                            } catch (ApiException e) {
                                // A throw while starting the first request goes to the same server
                                // error path.
                                CreateIdentityScanIdPoolingActivity.this.onErrorResponseTask(e);
                            }

                        }

                        /**
                         * Api Client Retrieve Fail
                         *
                         * @param e TokenException
                         */
                        @Override
                        public void onFailApiClientRetrieve(TokenException e) {
                            // Token failures use the shared default handling rather than this
                            // screen's error screens.
                            ApiUtils.onFailApiClientRetrieveDefault(CreateIdentityScanIdPoolingActivity.this, e);
                        }
                    });
                }
            }
        }
    }
}
