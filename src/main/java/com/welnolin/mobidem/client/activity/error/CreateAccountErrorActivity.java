/*
 * Error screen for a failed account creation: it shows the account-creation message in the shared
 * error layout, and both back and the try-again link restart the app through
 * IntentUtils.reInitApp.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

public class CreateAccountErrorActivity extends ErrorActivity {

    @Override
    public int getDefaultErrorMessage() {
        return R.string.account_create_error;
    }

    @Override
    public void onBackPressed() {
        IntentUtils.reInitApp(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate has already bound the views, so toolbar is set before this call.
        ButterKnife.bind(this);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }
}
