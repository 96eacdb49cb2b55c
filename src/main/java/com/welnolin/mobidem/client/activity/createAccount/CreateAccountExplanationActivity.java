/*
 * First create-account screen: after the shared toolbar setup, its always-enabled next button
 * opens CreateAccountAuthenticationActivity.
 */
package com.welnolin.mobidem.client.activity.createAccount;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;

public class CreateAccountExplanationActivity extends HistoryManagerActivity {

    @BindView(R.id.item_next_button)
    public TextView nextButton;

    @BindView(R.id.activity_create_account_coordinator_layout)
    public CoordinatorLayout coordinatorLayout;

    @OnClick(R.id.item_next_button)
    public void onButtonNextClicked() {
        // This activity is not finished, so back from the next screen returns here.
        startActivity(new Intent(CreateAccountExplanationActivity.this, CreateAccountAuthenticationActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_explanation);
        // Binding must follow setContentView so the IDs resolve in the inflated layout. The
        // toolbar used next comes from HistoryManagerActivity.
        ButterKnife.bind(this);

        // An empty title leaves the toolbar text blank before it becomes the action bar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        showAboutButton();
        showBackButton();

        // Enabled unconditionally, since this screen has no input to wait for.
        nextButton.setEnabled(true);
    }

    private static final String TAG = "CreateAccountExplanationActivity";
}
