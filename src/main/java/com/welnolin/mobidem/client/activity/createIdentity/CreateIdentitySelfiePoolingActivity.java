/*
 * Shows the waiting screen after a selfie liveness check and turns its outcome into a server task
 * to poll. On first creation it reads the liveness result from the intent extras, reports it to
 * the server through endLiveness, and hands the returned task uid to the inherited polling loop.
 * The polling hooks route each outcome to a screen: the workflow manager when the task ends, the
 * selfie error screen when it fails or runs out of time, and the server error screen on request
 * errors. Each route is posted with runOnUiThread, because the hooks are called from API
 * callbacks.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.Intent;
import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.error.CreateIdentitySelfieErrorActivity;
import com.welnolin.mobidem.client.activity.error.ErrorActivity;
import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.ProofApi;
import io.swagger.client.model.LivenessSessionResult;
import io.swagger.client.model.Task;
import io.swagger.client.model.TaskError;

import java.util.List;
import java.util.Map;

public class CreateIdentitySelfiePoolingActivity extends PoolingWaitActivity {

    private static final String TAG = "CreateSelfieActivity";

    @Override
    public void onPoolingEnded() {
        runOnUiThread(new OpenWorkflowManagerRunnable(this));
    }

    @Override
    public void onPoolingError() {
        runOnUiThread(new OpenServerErrorRunnable(this));
    }

    @Override
    public void onPoolingFailed(TaskError error) {
        showSelfieValidationError(error);
    }

    @Override
    public void onPoolingAfterMaxTime() {
        showSelfieValidationError(null);
    }

    @Override
    public String assignTitle() {
        return getString(R.string.selfie_pooling_task_title);
    }

    @Override
    public StepNumericalViewManager retrieveStepManager() {
        return Steps.CREATE_SELFIE_STEP.retrieveStepManager();
    }

    /**
     * Polling period in milliseconds; PoolingActivity copies it into interval in onCreate, so
     * checks run about every 10 s.
     */
    @Override
    public long definePoolingCallInterval() {
        return 10000;
    }

    /**
     * Read once into maxDelay in onCreate; 300000 ms is five minutes.
     */
    @Override
    public long definePoolingMaxDelay() {
        return 300000;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super chain restores uidTask from saved state and sets up the layout and polling
        // before the liveness extra is examined.
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // Restores the uid again only when the saved bundle holds it, so a task that was already
        // created is not ended a second time.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentUtils.UID_TASK_BUNDLE)) {
            uidTask = savedInstanceState.getString(IntentUtils.UID_TASK_BUNDLE);
        }

        // The liveness outcome arrives as an intent extra. Without it, or once a task uid was
        // restored (the session already ended), no session is ended here.
        if (uidTask == null && bundle != null && bundle.containsKey(IntentUtils.RESULT_SELFIE_BUNDLE)) {
            // A missing value reads as false, which reports the session as failed.
            boolean isSuccess = bundle.getBoolean(IntentUtils.RESULT_SELFIE_BUNDLE, false);
            endLiveness(isSuccess);
        }
    }

    /**
     * A null error comes from the time-out path, and the error screen is then opened without an
     * error extra.
     */
    private void showSelfieValidationError(TaskError error) {
        runOnUiThread(new OpenSelfieErrorRunnable(this, error));
    }

    public void openWorkflowManager() {
        IntentUtils.openWorkflowManagerService(this, Step.SELFIE);
    }

    public void openServerError() {
        IntentUtils.openServerErrorActivity(this);
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the back stack, so leaving the error screen cannot return
     * to this waiting screen.
     */
    public void openSelfieErrorActivity(TaskError error) {
        Intent intent = new Intent(this, CreateIdentitySelfieErrorActivity.class);
        if (error != null) {
            intent.putExtra(ErrorActivity.ERROR_BUNDLE_TAG, error);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Gets an API client asynchronously, sends the success flag to the server, stores the uid of
     * the task it returns, and starts polling that task. A failed request or a thrown ApiException
     * goes to onErrorResponseTask, and a token failure goes to the shared default handler.
     */
    private void endLiveness(final boolean isSuccess) {

        ApiUtils.getApiClient(this, new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(ApiClient apiClient) {

                ProofApi proofApi = new ProofApi();
                proofApi.apiClient = apiClient;

                try {
                    LivenessSessionResult livenessSessionResult = new LivenessSessionResult();
                    livenessSessionResult.setSuccess(isSuccess);

                    proofApi.endLivenessAsync(livenessSessionResult, new ApiCallback<Task>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            onErrorResponseTask();
                        }

                        @Override
                        public void onSuccess(Task result, int statusCode, Map<String, List<String>> responseHeaders) {

                            result.getUid();
                            // Keeping the uid in the field lets onSaveInstanceState persist it,
                            // which stops onCreate from ending the session again after recreation.
                            uidTask = result.getUid();

                            launchRequestToCheck(uidTask);

                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    });
                } catch (ApiException e) {
                    onErrorResponseTask();
                }
            }

            @Override
            public void onFailApiClientRetrieve(TokenException exception) {
                ApiUtils.onFailApiClientRetrieveDefault(CreateIdentitySelfiePoolingActivity.this, exception);
            }
        });
    }

    /**
     * Reports a failed end-of-liveness request the same way as a polling error, by opening the
     * server error screen.
     */
    public void onErrorResponseTask() {
        onPoolingError();
    }
}
