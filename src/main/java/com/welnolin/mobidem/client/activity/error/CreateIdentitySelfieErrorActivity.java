/*
 * Error screen for the selfie step: it shows the selfie validation message, relabels the try-again
 * link and returns to the selfie screen.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

public class CreateIdentitySelfieErrorActivity extends ErrorActivity {

    @Override
    public int getDefaultErrorMessage() {
        return R.string.seflie_create_scan_validation_error;
    }

    @Override
    public void onBackPressed() {
        IntentUtils.openSelfieActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which binds tryAgainLinkTextView; before that call the field
        // is still null.
        defineLinkTryAgainString(R.string.seflie_create_scan_validation_error_try_again);
    }

    @Override
    public StepNumericalViewManager retrieveStepManager() {
        // Attaches the selfie step's indicator instead of the hidden default.
        return Steps.CREATE_SELFIE_STEP.retrieveStepManager();
    }

}
