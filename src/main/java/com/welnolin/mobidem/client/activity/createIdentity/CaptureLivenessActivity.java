/*
 * Runs the SDK's liveness check using a token passed in the launching intent, and reports the
 * outcome as an activity result. getIntent(Context, String) stores the token under LIVENESS_TOKEN.
 * onCreate reads it back, builds the SDK view through SdkUtils with this activity as the listener,
 * shows it in sdk_container and starts it. onIdcheckioInteraction saves a valid result through
 * SdkUtils or cancels, and onDestroy stops the SDK.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.welnolin.idcheckio.sdk.component.IdcheckioView;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.utils.SdkUtils;

public class CaptureLivenessActivity extends HistoryManagerActivity implements IdcheckioInteractionInterface {

    private static final String TAG = CaptureLivenessActivity.class.getSimpleName();

    /**
     * Extra key written by getIntent(Context, String) and read by getLivenessToken. Both must use
     * the same key, or the token reads as null.
     */
    private static final String LIVENESS_TOKEN = "LIVENESS_TOKEN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ButterKnife.bind(this);

        //Create SDK view and callback for result
        IdcheckioView idcheckioView = SdkUtils.INSTANCE.setupSdkForLiveness(this, getLivenessToken());

        //Load it in activity fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.sdk_container, idcheckioView);
        fragmentTransaction.commit();

        //Start the SDK
        idcheckioView.start();
    }

    /**
     * This static overload differs from Activity.getIntent() only in its parameters. Inside
     * instance methods, the no-argument getIntent() is the platform's launching intent, as used by
     * getLivenessToken.
     */
    public static Intent getIntent(Context context, String livenessToken) {
        return new Intent(context, CaptureLivenessActivity.class).putExtra(LIVENESS_TOKEN, livenessToken);
    }

    private String getLivenessToken() {
        // Returns null when the launching intent has no extras or lacks the key, such as an intent
        // not built by getIntent(Context, String). A null token is passed unchanged to SdkUtils.
        return (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(LIVENESS_TOKEN)) ? getIntent().getExtras().getString(LIVENESS_TOKEN) : null;
    }

    @Override
    public void onDestroy() {
        // Stopped on every destroy, so a recreated instance sets the SDK up again, using the token
        // that is still in its intent.
        SdkUtils.INSTANCE.stopSdk();
        super.onDestroy();
    }

    @Override
    public void onIdcheckioInteraction(IdcheckioInteraction interaction, Object data) {
        switch (interaction) {
            // Only RESULT and ERROR are handled. Other interaction values leave the activity open.
            case ERROR:
                String errorMsg = "An error occured during Liveness session : [" + interaction + "] -> " + data;
                // The user sees only the generic internal_error toast before the screen closes
                // with RESULT_CANCELED.
                Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case RESULT:
                boolean isSuccess;
                try {
                    // Data that is null or of another type goes to the catch below, giving
                    // RESULT_CANCELED with nothing saved.
                    if (data instanceof IdcheckioResult) {
                        SdkUtils.INSTANCE.saveSdkResult((IdcheckioResult) data);
                        isSuccess = true;
                    } else {
                        throw new ClassCastException("data is not an instance of IdcheckioResult");
                    }
                } catch (ClassCastException e) {
                    isSuccess = false;
                }
                setResult(isSuccess ? RESULT_OK : RESULT_CANCELED);
                finish();
                break;
        }
    }
}
