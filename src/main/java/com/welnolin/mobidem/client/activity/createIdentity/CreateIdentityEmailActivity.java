/*
 * Collects and submits the email address of the identity being created. A TextWatcher re-runs
 * updateUiFromEmail on every edit, enabling Next only for an address matching Android's
 * EMAIL_ADDRESS pattern; Next checks again, obtains an API client through ApiUtils and posts the
 * trimmed address. Success hands the address to the workflow service, while a failed response or a
 * call that cannot be started opens CreateIdentityEmailErrorActivity. The anotherEmail flag, read
 * once in onCreate, hides the step indicator and turns back into a plain return instead of a jump
 * to the explanation screen.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.activity.error.CreateIdentityEmailErrorActivity;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.AccountApi;

import java.util.List;
import java.util.Map;

/**
 * Email step: the address is checked as it is typed and Next sends it to the server, then hands it
 * to the workflow, which opens the next step; a refused address opens the email error screen. With
 * ANOTHER_EMAIL_BUNDLE the screen is opened over "my identity" to change the address, and back
 * returns there.
 */
public class CreateIdentityEmailActivity extends HistoryManagerActivity {

    /**
     * Looked up with findViewById in onCreate rather than bound by ButterKnife; all three are set
     * only once onCreate has run.
     */
    public EditText emailView;
    public TextView emailErrorView;
    public TextView nextButton;

    private boolean anotherEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_identity_email);
        // Binds the toolbar (HistoryManagerActivity's binding).
        ButterKnife.bind(this);

        emailView = findViewById(R.id.fragment_create_identity_email);
        emailErrorView = findViewById(R.id.fragment_create_identity_email_error);
        nextButton = findViewById(R.id.item_next_button);

        // Defaults to false, which is the normal identity creation flow.
        anotherEmail = getIntent().getBooleanExtra(IntentUtils.ANOTHER_EMAIL_BUNDLE, false);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        showBackButton();
        showAboutButton();

        // The step manager is attached to the content container in both flows; only its visibility
        // differs.
        StepNumericalViewManager stepManager = Steps.CREATE_IDENTITY_EMAIL_STEP.retrieveStepManager();
        if (anotherEmail) {
            // Changing the address is not part of the identity creation steps.
            stepManager.setVisibility(View.GONE);
        }
        StepNumericalViewManager.assignStepManagerToView(stepManager, findViewById(R.id.fragment_create_identity_email_content_container));

        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateUiFromEmail();
            }
        });
        nextButton.setOnClickListener(view -> onButtonNextClicked());
        // Run once by hand because the watcher fires only on edits: with an empty field Next
        // starts disabled and the error hidden.
        updateUiFromEmail();
    }

    public void onButtonNextClicked() {
        // An invalid address does nothing here; the inline error from updateUiFromEmail is the
        // only feedback.
        if (isEmailValid()) {
            sendEmail(getEmail());
        }
    }

    private void sendEmail(final String email) {
        ApiUtils.getApiClient(this, new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(ApiClient apiClient) {
                AccountApi accountApi = new AccountApi();
                accountApi.setApiClient(apiClient);
                try {
                    // The address captured at click time is sent, so edits made while the call
                    // runs do not change what the workflow receives.
                    accountApi.emailPOSTAsync(email, new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Response callbacks are not on the UI thread, so both outcomes are
                            // posted back before an activity is started.
                            runOnUiThread(() -> showEmailError());
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            runOnUiThread(() -> IntentUtils.openWorkflowManagerService(CreateIdentityEmailActivity.this, email));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
                } catch (ApiException e) {
                    // Unlike the response callbacks, this path calls showEmailError directly,
                    // without runOnUiThread.
                    showEmailError();
                }
            }

            @Override
            public void onFailApiClientRetrieve(TokenException e) {
                ApiUtils.onFailApiClientRetrieveDefault(CreateIdentityEmailActivity.this, e);
            }
        });
    }

    private void showEmailError() {
        startActivity(new Intent(this, CreateIdentityEmailErrorActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Only the change-address flow pops back to the caller; in the creation flow back always
        // opens the explanation screen, the step before this one.
        if (anotherEmail) {
            super.onBackPressed();
        } else {
            IntentUtils.openCreateIdentityExplanationActivity(this);
        }
    }

    private String getEmail() {
        return emailView.getText().toString().trim();
    }

    private boolean isEmailValid() {
        return Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches();
    }

    /**
     * Next is enabled only for a well-formed address; the error shows once something was typed.
     */
    private void updateUiFromEmail() {
        final boolean valid = isEmailValid();
        nextButton.setEnabled(valid);
        emailErrorView.setVisibility(valid || getEmail().isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }
}
