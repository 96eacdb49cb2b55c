package com.welnolin.mobidem.client.activity;

import android.os.Bundle;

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
        final int daysToDelete = getIntent().getIntExtra(IntentUtils.DAY_DELETE_BUNDLE, 0);
        final SuspensionReason suspensionReason = (SuspensionReason) getIntent().getSerializableExtra(IntentUtils.SUSPENSION_REASON);

        String explanation = getString(R.string.delete_explanation, daysToDelete);
        if (suspensionReason != null) {
            explanation += "\n" + getString(R.string.delete_suspension_reason, suspensionReason.toString());
        }
        showAccountStatus(R.string.delete_title, explanation, R.string.delete_next, view -> IntentUtils.openSelfieActivity(this));
    }
}
