/*
 * Error screen for the e-mail step of identity creation: it shows the identity-creation error
 * text, and back or try-again returns to the e-mail entry screen.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

public class CreateIdentityEmailErrorActivity extends ErrorActivity {

    private static final String TAG = "CreateIdentityActivity";

    @Override
    public int getDefaultErrorMessage() {
        return R.string.identity_create_explanations_error;
    }

    @Override
    public void onBackPressed() {
        IntentUtils.openCreateIdentityEmailActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    @Override
    public StepNumericalViewManager retrieveStepManager() {
        // Replaces the base manager, whose view is set to GONE, with the manager tied to the
        // e-mail step, so the step indicator is attached to this screen.
        return Steps.CREATE_IDENTITY_EMAIL_STEP.retrieveStepManager();
    }
}
