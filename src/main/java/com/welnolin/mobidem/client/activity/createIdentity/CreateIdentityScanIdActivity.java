/*
 * Screen that starts the identity document capture and hands a successful capture to the upload
 * and polling screen. It runs in two modes chosen by resumeIdentity: creating a new identity or
 * resuming a document scan. The mode changes the step indicator, the description text and where
 * the back key leads. The flag comes from the launch intent and then from saved state, is saved
 * again on recreation, and is passed on to the next screen. Capture errors reported through
 * SdkUtils come back through the three error callbacks, each shown as a short toast.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.SdkInitializer;
import com.welnolin.mobidem.client.utils.SdkUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

public class CreateIdentityScanIdActivity extends HistoryManagerActivity implements SdkUtils.ErrorSmartSdkCapture {
    private static final String TAG = "CreateIdentityActivity";

    @BindView(R.id.fragment_create_identity_content_container) public View rootView;
    @BindView(R.id.fragment_create_identity_content_title) public TextView descriptionTextView;
    @BindView(R.id.item_next_button) public TextView nextButton;
    /**
     * Request code passed to the capture call when the next button is clicked.
     */
    public static final int SDK_CODE_REQUEST = 238;
    private final SdkInitializer sdkInitializer = new SdkInitializer(this);

    // Key to save in bundle
    private static final String RESUME_IDENTITY_SCAN_BUNDLE = "RESUME_IDENTITY_SCAN_BUNDLE";
    private boolean resumeIdentity;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, not requestCode, so any result delivered to this activity
        // takes one of these branches. A cancelled capture is ignored, and any code other than
        // cancel or OK shows the capture error toast.
        switch (resultCode) {
            case RESULT_CANCELED:
                break;
            case RESULT_OK:
                Intent intent = new Intent(this, CreateIdentityScanIdPoolingActivity.class);
                intent.putExtra(IntentUtils.RESULT_IDENTITY_BUNDLE, true);
                intent.putExtra(RESUME_IDENTITY_SCAN_BUNDLE, resumeIdentity);
                this.startActivity(intent);
                break;
            default:
                smartSdkErrorDuringCapture();
        }
    }

    @OnClick(R.id.item_next_button)
    public void onButtonNextClicked() {
        SdkUtils.INSTANCE.takeIdCaptureSdk(this, SDK_CODE_REQUEST, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The initializer gets the result first; only when it returns false does the base activity
        // handle it.
        if(!this.sdkInitializer.onPermissionRequestResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(RESUME_IDENTITY_SCAN_BUNDLE, resumeIdentity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_identity_scan);
        ButterKnife.bind(this);

        // Setting view
        if ( this.toolbar != null ) {
            this.toolbar.setTitle("");
        }
        setSupportActionBar(this.toolbar);
        this.showBackButton();
        this.showAboutButton();
        this.sdkInitializer.initialize();

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if(bundle.containsKey(CreateIdentityScanIdActivity.RESUME_IDENTITY_SCAN_BUNDLE)) {
                this.resumeIdentity = bundle.getBoolean(CreateIdentityScanIdActivity.RESUME_IDENTITY_SCAN_BUNDLE);
            }
        }
        // Saved state is read after the intent extras, so after recreation the saved value wins.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(CreateIdentityScanIdActivity.RESUME_IDENTITY_SCAN_BUNDLE)) {
                this.resumeIdentity = savedInstanceState.getBoolean(CreateIdentityScanIdActivity.RESUME_IDENTITY_SCAN_BUNDLE);
            }
        }

        if(this.resumeIdentity) {
            StepNumericalViewManager.assignStepManagerToView(Steps.RESUME_SCAN_IDENTITY_STEP.retrieveStepManager(), this.rootView);
            this.descriptionTextView.setText(R.string.fragment_resume_identity_information_document);
        } else {
            StepNumericalViewManager.assignStepManagerToView(Steps.CREATE_IDENTITY_SCAN_STEP.retrieveStepManager(), this.rootView);
        }
        // The button is enabled only after binding and the step setup are done.
        this.nextButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        if(this.resumeIdentity) {
            IntentUtils.openWorkflowManagerService(this);
        } else {
            IntentUtils.openCreateIdentityEmailActivity(this);
        }
    }


    @Override
    public void smartSdkErrorDuringCapture() {
        Toast.makeText(this, R.string.error_idcheckio_sdk_capture, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void smartSdkNotActivatedError() {
        Toast.makeText(this, R.string.error_idcheckio_sdk_licence, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void smartSdkNotInitializedError() {
        // Besides the toast, SDK initialization is started again.
        Toast.makeText(this, R.string.error_idcheckio_sdk_start, Toast.LENGTH_SHORT).show();
        SdkUtils.INSTANCE.initSdk(this);
    }

}
