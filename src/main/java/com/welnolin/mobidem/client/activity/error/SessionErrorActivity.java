/*
 * Session error screen: it gives its own default message and try again label. Back restarts the
 * app instead of returning to the previous screen.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.IntentUtils;

public class SessionErrorActivity extends ErrorActivity {

    @Override
    public int getDefaultErrorMessage() {
        return R.string.fragment_manual_validation_session_error;
    }

    @Override
    public void onBackPressed() {
        // The back handling from the parent is skipped on purpose: the app is started afresh.
        IntentUtils.reInitApp(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defineLinkTryAgainString(R.string.fragment_manual_validation_session_error_button);
    }
}
