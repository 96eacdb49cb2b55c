package com.welnolin.mobidem.client.activity;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.SuspensionReason;

/**
 * Tells that the account is suspended and will be deleted in DAY_DELETE_BUNDLE days, with the
 * SUSPENSION_REASON. Next lets the user prove the identity again with a selfie (the step the
 * delete error screen also sends back to).
 */
public class DeleteActivity extends HistoryManagerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_status);
        // Binds the toolbar (HistoryManagerActivity's binding).
        ButterKnife.bind(this);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        final int daysToDelete = getIntent().getIntExtra(IntentUtils.DAY_DELETE_BUNDLE, 0);
        final SuspensionReason suspensionReason = (SuspensionReason) getIntent().getSerializableExtra(IntentUtils.SUSPENSION_REASON);

        String explanation = getString(R.string.delete_explanation, daysToDelete);
        if (suspensionReason != null) {
            explanation += "\n" + getString(R.string.delete_suspension_reason, suspensionReason.toString());
        }
        ((TextView) findViewById(R.id.fragment_account_status_title)).setText(R.string.delete_title);
        ((TextView) findViewById(R.id.fragment_account_status_explanations)).setText(explanation);
        final TextView nextButton = findViewById(R.id.item_next_button);
        nextButton.setText(R.string.delete_next);
        nextButton.setOnClickListener(view -> IntentUtils.openSelfieActivity(this));
    }
}
