/*
 * Error screen for the ID-scan step: it shows the scan-validation message, and back or try-again
 * opens either the resume-scan screen or the new-scan screen, depending on a flag read in
 * onCreate.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

public class CreateIdentityScanIdErrorActivity extends ErrorActivity {
    /**
     * Boolean key, looked up both in the intent extras and in the saved-state bundle.
     */
    public static final String RESUME_IDENTITY_SCAN_EXTRA = "RESUME_IDENTITY_SCAN_BUNDLE";
    /**
     * Defaults to false, so when neither bundle holds the key, back leads to the create-scan
     * screen.
     */
    private boolean resumeIdentity;

    @Override
    public int getDefaultErrorMessage() {
        return R.string.identity_create_scan_validation_error;
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        if (resumeIdentity) {
            IntentUtils.openResumeIdentityScanActivity(this);
        } else {
            IntentUtils.openCreateIdentityScanIdActivity(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(RESUME_IDENTITY_SCAN_EXTRA)) {
            resumeIdentity = bundle.getBoolean(RESUME_IDENTITY_SCAN_EXTRA);
        }

        // Saved state takes precedence over the intent extra
        if (savedInstanceState != null
                && savedInstanceState.containsKey(RESUME_IDENTITY_SCAN_EXTRA)) {
            resumeIdentity = savedInstanceState.getBoolean(RESUME_IDENTITY_SCAN_EXTRA);
        }

    }
}
