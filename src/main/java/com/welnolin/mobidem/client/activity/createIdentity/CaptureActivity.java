/*
 * Hosts the SDK's document capture as a fragment and reports the outcome as an activity result.
 * onCreate builds the SDK view through SdkUtils, with this activity as the interaction listener,
 * places it in sdk_container and starts it. The SDK then calls onIdcheckioInteraction, which saves
 * a result through SdkUtils and finishes with RESULT_OK, or finishes with RESULT_CANCELED.
 * onDestroy stops the SDK.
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

public class CaptureActivity extends HistoryManagerActivity implements IdcheckioInteractionInterface {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ButterKnife.bind(this);

        //Create SDK view and callback for result
        IdcheckioView idcheckioView = SdkUtils.INSTANCE.setupSdkForIdCapture(this);

        //Load it in activity fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in sdk_container, for example one restored after
        // recreation, so only the freshly built view is shown.
        fragmentTransaction.replace(R.id.sdk_container, idcheckioView);
        fragmentTransaction.commit();

        //Start the SDK
        idcheckioView.start();
    }

    /**
     * The intent carries no extras. The only outcome returned to the caller is the result code set
     * in onIdcheckioInteraction.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, CaptureActivity.class);
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, including recreation, and the new instance builds and starts the
        // SDK again in onCreate.
        SdkUtils.INSTANCE.stopSdk();
        super.onDestroy();
    }

    @Override
    public void onIdcheckioInteraction(IdcheckioInteraction interaction, Object data) {
        // Only RESULT and ERROR are handled. Any other interaction value does nothing, and the
        // activity stays open.
        switch (interaction) {
            case RESULT:
                boolean isSuccess;
                // The exception thrown below is caught right away, so null or wrongly typed data
                // yields RESULT_CANCELED with nothing saved, instead of a crash.
                try {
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
            case ERROR:
                // An SDK error returns the same RESULT_CANCELED as unusable result data, so a
                // caller cannot tell the two apart by result code alone.
                Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
