package com.welnolin.mobidem.client.activity;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.Account;

/**
 * Tells that the identity of the account in ACCOUNT_INTENT_EXTRA is created. Next resumes the
 * workflow, which opens the home screen.
 */
public class CongratulationActivity extends HistoryManagerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Account account = (Account) getIntent().getSerializableExtra(IntentUtils.ACCOUNT_INTENT_EXTRA);
        final String phoneNumber = account != null && account.getPhoneNumber() != null ? account.getPhoneNumber() : "";

        showAccountStatus(R.string.congratulation_title, getString(R.string.congratulation_explanation, phoneNumber), R.string.next, view -> IntentUtils.openWorkflowManagerService(this));
    }
}
