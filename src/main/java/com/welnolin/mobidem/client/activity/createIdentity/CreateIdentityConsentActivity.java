/*
 * Asks the user to choose automatic or manual consent, sends that choice to the server, then
 * starts a liveness selfie capture using a token fetched from the server. The next button calls
 * sendConsentAndRetrieveLivenessToken, which posts the consent and, on success, requests a
 * liveness session inside the same callback. The token goes to SdkUtils.takeSelfieCaptureSdk,
 * whose outcome comes back through onActivityResult under SELFIE_CODE_REQUEST. startSelfieCapture,
 * showServerError and showSelfieValidationPolling clear isLoading and call updateUiFromStates,
 * which derives the button state and progress bar from isLoading and consentDefined.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.SdkUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.AccountApi;
import io.swagger.client.api.ProofApi;
import io.swagger.client.model.LivenessSession;

import java.util.List;
import java.util.Map;

public class CreateIdentityConsentActivity extends HistoryManagerActivity implements SdkUtils.ErrorSmartSdkCapture {

    private static final String TAG = "ConsentActivity";

    /**
     * Request code handed to the selfie capture and matched in onActivityResult. Results with
     * other codes are ignored here after the superclass has seen them.
     */
    private static final int SELFIE_CODE_REQUEST = 1032;
    @BindView(R.id.item_next_button)
    public TextView nextButton;
    @BindView(R.id.activity_create_identity)
    public View rootView;
    @BindView(R.id.radio_automatic)
    public RadioButton auto;
    @BindView(R.id.radio_manual)
    public RadioButton manual;
    @BindView(R.id.item_circular_progress_bar)
    public ProgressBar progressBar;
    /**
     * Set when onCreate restores a saved choice or a radio button is clicked. updateUiFromStates
     * enables the next button only when this is true and nothing is loading.
     */
    private boolean consentDefined;
    /**
     * Set when next is pressed and cleared by startSelfieCapture, showServerError and
     * showSelfieValidationPolling. While it is true, updateUiFromStates disables the button and
     * shows the progress bar.
     */
    private boolean isLoading;

    @OnClick(R.id.item_next_button)
    public void onButtonNextClicked() {
        sendConsentAndRetrieveLivenessToken();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_selfie_consent);
        ButterKnife.bind(this);

        if (this.toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(this.toolbar);

        showBackButton();
        showAboutButton();
        StepNumericalViewManager.assignStepManagerToView(Steps.CREATE_SELFIE_STEP.retrieveStepManager(), rootView);

        // Restores the choice saved by onSaveInstanceState: true checks automatic and false checks
        // manual. Without the key, both stay unchecked and the button stays disabled.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentUtils.GIVE_CONSENT_BUNDLE)) {
            final boolean storedConsentKey = savedInstanceState.getBoolean(IntentUtils.GIVE_CONSENT_BUNDLE);
            (storedConsentKey ? auto : manual).setChecked(true);
            consentDefined = true;
        }
        // Runs even without saved state, so the screen starts with the progress bar hidden and the
        // button enabled only if a choice was restored.
        updateUiFromStates();
    }

    @OnClick({R.id.radio_automatic, R.id.radio_manual})
    public void onRadioButtonClicked() {
        // The choice stays defined for later state refreshes; the button is enabled directly,
        // without changing isLoading.
        consentDefined = true;
        if (!nextButton.isEnabled())
            nextButton.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK capture opens polling with RESULT_SELFIE_BUNDLE set to true. Any other
        // result code goes through showSelfieValidationPolling, which sends false.
        if (requestCode == SELFIE_CODE_REQUEST) {
            if (resultCode == RESULT_OK) {

                // The consent screen is not finished, so back from polling returns to the choice.
                Intent intentValidationPolling = new Intent(CreateIdentityConsentActivity.this, CreateIdentitySelfiePoolingActivity.class);
                intentValidationPolling.putExtra(IntentUtils.RESULT_SELFIE_BUNDLE, true);
                startActivity(intentValidationPolling);

            } else {
                showSelfieValidationPolling();
            }
        }
    }

    private Boolean checkConsent() {
        // Maps the radio pair to three states: automatic gives TRUE, manual gives FALSE, and
        // neither gives null.
        return auto.isChecked() ? Boolean.TRUE : manual.isChecked() ? Boolean.FALSE : null;
    }

    private void sendConsentAndRetrieveLivenessToken() {
        // Loading is shown before the consent check, so a null choice still ends in
        // showServerError, which resets it.
        isLoading = true;
        updateUiFromStates();
        if (checkConsent() != null) {
            ApiUtils.getApiClient(this, new ApiUtils.ApiClientReadyCallback() {
                @Override
                public void onApiClientReady(ApiClient apiClient) {
                    try {
                        AccountApi accountApi = new AccountApi();
                        accountApi.setApiClient(apiClient);
                        accountApi.consentPOSTAsync(checkConsent(), new ApiCallback<Void>() {
                            @Override
                            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                onErrorResponseTask();
                            }

                            @Override
                            public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                                // The liveness session is requested synchronously inside the
                                // success callback, on whatever thread delivers it. The helpers
                                // below move the UI work onto the main thread.
                                ProofApi proofApi = new ProofApi();
                                proofApi.setApiClient(apiClient);
                                try {
                                    final LivenessSession livenessSession = proofApi.startLiveness();
                                    // Only a non-null session with a non-empty token proceeds. A
                                    // missing or empty token is treated like a server error.
                                    if (livenessSession != null && livenessSession.getToken() != null && !livenessSession.getToken().isEmpty()) {
                                        onHttpSuccess(livenessSession);
                                    } else {
                                        onErrorResponseTask();
                                    }
                                } catch (ApiException e) {
                                    String error = e.getResponseBody();
                                    // A response body containing LIVENESS_PENDING opens polling
                                    // with RESULT_SELFIE_BUNDLE set to false instead of the error
                                    // screen. A null body counts as an error.
                                    if (error != null && error.contains("LIVENESS_PENDING")) {
                                        // open validation file polling
                                        showSelfieValidationPolling();
                                    } else {
                                        onErrorResponseTask();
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
                        onErrorResponseTask();
                    }
                }

                @Override
                public void onFailApiClientRetrieve(TokenException e) {
                    // Handling goes to the shared ApiUtils routine. This path leaves isLoading and
                    // the UI unchanged.
                    ApiUtils.onFailApiClientRetrieveDefault(CreateIdentityConsentActivity.this, e);
                }
            });
        } else {
            onErrorResponseTask();
        }
    }

    private void onHttpSuccess(final LivenessSession livenessSession) {
        // runOnUiThread runs the action immediately when already on the main thread and posts it
        // otherwise, so these wrappers work both from API callbacks and from the consent check.
        runOnUiThread(() -> {
            startSelfieCapture(livenessSession);
        });
    }

    private void onErrorResponseTask() {
        runOnUiThread(() -> {
            showServerError();
        });
    }

    private void showSelfieValidationPolling() {
        runOnUiThread(() -> {
            isLoading = false;
            updateUiFromStates();
            Intent intentLivenessPolling = new Intent(CreateIdentityConsentActivity.this, CreateIdentitySelfiePoolingActivity.class);
            intentLivenessPolling.putExtra(IntentUtils.RESULT_SELFIE_BUNDLE, false);
            startActivity(intentLivenessPolling);
        });
    }

    private void startSelfieCapture(LivenessSession livenessSession) {
        // Loading is cleared before the handoff. The capture outcome then arrives in
        // onActivityResult under SELFIE_CODE_REQUEST.
        isLoading = false;
        updateUiFromStates();
        SdkUtils.INSTANCE.takeSelfieCaptureSdk(this, SELFIE_CODE_REQUEST, this, livenessSession.getToken());
    }

    private void showServerError() {
        isLoading = false;
        updateUiFromStates();
        IntentUtils.openServerErrorActivity(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the radio choice after recreation. isLoading is not saved,
        // so a recreated screen starts idle.
        Boolean consent = checkConsent();
        // Nothing to store while no radio button is checked
        if (consent != null) {
            outState.putBoolean(IntentUtils.GIVE_CONSENT_BUNDLE, consent);
        }
    }

    @Override
    public void smartSdkErrorDuringCapture() {
        Toast.makeText(this, R.string.error_idcheckio_sdk_capture, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void smartSdkNotActivatedError() {
        Toast.makeText(this, R.string.error_idcheckio_sdk_licence, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void smartSdkNotInitializedError() {
        Toast.makeText(this, R.string.error_idcheckio_sdk_start, Toast.LENGTH_SHORT).show();
        // Unlike the other two SDK errors, this one also calls initSdk after the toast.
        SdkUtils.INSTANCE.initSdk(this);
    }

    private void updateUiFromStates() {
        // Example: with a choice made and nothing loading, the button is enabled and the bar
        // hidden. While loading, the button is disabled regardless of the choice.
        nextButton.setEnabled(!isLoading && consentDefined);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
