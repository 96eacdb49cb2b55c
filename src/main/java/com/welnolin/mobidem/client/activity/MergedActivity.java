package com.welnolin.mobidem.client.activity;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

/**
 * Tells that the account was merged into another one. Next restarts the app to sign in again.
 */
public class MergedActivity extends HistoryManagerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_status);
        // Binds the toolbar (HistoryManagerActivity's binding).
        ButterKnife.bind(this);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.fragment_account_status_title)).setText(R.string.merged_title);
        ((TextView) findViewById(R.id.fragment_account_status_explanations)).setText(R.string.merged_explanation);
        final TextView nextButton = findViewById(R.id.item_next_button);
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(view -> IntentUtils.reInitApp(this));
    }
}
