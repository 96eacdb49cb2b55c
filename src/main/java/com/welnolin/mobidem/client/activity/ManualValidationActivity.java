package com.welnolin.mobidem.client.activity;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

/**
 * Tells that the identity is being checked by hand. Next asks the workflow again for the account's
 * state.
 */
public class ManualValidationActivity extends HistoryManagerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAccountStatus(R.string.manual_validation_title, getString(R.string.manual_validation_explanation), R.string.refresh, view -> IntentUtils.openWorkflowManagerService(this));
    }
}
