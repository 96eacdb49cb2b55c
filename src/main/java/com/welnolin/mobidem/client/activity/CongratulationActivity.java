package com.welnolin.mobidem.client.activity;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;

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
        setContentView(R.layout.activity_account_status);
        // Binds the toolbar (HistoryManagerActivity's binding).
        ButterKnife.bind(this);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        final Account account = (Account) getIntent().getSerializableExtra(IntentUtils.ACCOUNT_INTENT_EXTRA);
        final String phoneNumber = account != null && account.getPhoneNumber() != null ? account.getPhoneNumber() : "";

        ((TextView) findViewById(R.id.fragment_account_status_title)).setText(R.string.congratulation_title);
        ((TextView) findViewById(R.id.fragment_account_status_explanations)).setText(getString(R.string.congratulation_explanation, phoneNumber));
        final TextView nextButton = findViewById(R.id.item_next_button);
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(view -> IntentUtils.openWorkflowManagerService(this));
    }
}
