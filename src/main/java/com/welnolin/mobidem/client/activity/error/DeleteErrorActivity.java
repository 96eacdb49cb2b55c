/*
 * Error screen that shows the delete error message; like the selfie error screen, it returns to
 * the selfie screen and attaches the selfie step's indicator.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

public class DeleteErrorActivity extends ErrorActivity {

    @Override
    public int getDefaultErrorMessage() {
        return R.string.delete_error;
    }

    @Override
    public void onBackPressed() {
        IntentUtils.openSelfieActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Labels the link with the generic try-again string, after super.onCreate has bound it.
        defineLinkTryAgainString(R.string.try_again);
    }

    @Override
    public StepNumericalViewManager retrieveStepManager() {
        return Steps.CREATE_SELFIE_STEP.retrieveStepManager();
    }

}
