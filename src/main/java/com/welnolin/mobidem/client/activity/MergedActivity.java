package com.welnolin.mobidem.client.activity;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

/**
 * Tells that the account was merged into another one. Next restarts the app to sign in again.
 */
public class MergedActivity extends HistoryManagerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAccountStatus(R.string.merged_title, getString(R.string.merged_explanation), R.string.next, view -> IntentUtils.reInitApp(this));
    }
}
