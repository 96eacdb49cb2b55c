/*
 * Explains the selfie step and moves on to the consent screen when the next button is clicked.
 * onCreate sets up the toolbar, starts the SDK initializer and marks the selfie step on the step
 * indicator. Permission results are offered to the initializer before the base activity. The back
 * key opens the document scan screen instead of finishing this one.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.SdkInitializer;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

public class CreateIdentitySelfieActivity extends HistoryManagerActivity {
    private static final String TAG = "CreateSelfieActivity";

    @BindView(R.id.fragment_create_selfie_explanations_content_container) public View rootView;
    @BindView(R.id.item_next_button) public TextView nextButton;
    private final SdkInitializer sdkInitializer = new SdkInitializer(this);

    @OnClick(R.id.item_next_button)
    public void onButtonNextClicked() {
        startActivity(new Intent(this, CreateIdentityConsentActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The initializer may consume the result; otherwise the base activity handles it.
        if(!this.sdkInitializer.onPermissionRequestResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_selfie_explanations);
        ButterKnife.bind(this);

        // Setting view
        if ( this.toolbar != null ) {
            // The toolbar title is blanked before it becomes the action bar; a null toolbar is
            // still passed to setSupportActionBar.
            this.toolbar.setTitle("");
        }
        setSupportActionBar(this.toolbar);
        this.showBackButton();
        this.showAboutButton();
        this.sdkInitializer.initialize();
        StepNumericalViewManager.assignStepManagerToView(Steps.CREATE_SELFIE_STEP.retrieveStepManager(), this.rootView);
        // Next is enabled only after the view is bound and the step indicator is set.
        this.nextButton.setEnabled(true);
        if(Idcheckio.getInitStatus() != InitStatus.WAITING_FOR_RESTART) {
            Idcheckio.getInitStatus().name();
        }
    }

    @Override
    public void onBackPressed() {
        IntentUtils.openCreateIdentityScanIdActivity(this);
    }
}
