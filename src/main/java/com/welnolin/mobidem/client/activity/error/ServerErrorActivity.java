/*
 * Server error screen: it supplies the default server error message and the label for the try
 * again link. Exit returns through the inherited back handling.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.listener.ButtonExitCallback;

public class ServerErrorActivity extends ErrorActivity implements ButtonExitCallback {

    @Override
    public int getDefaultErrorMessage() {
        return R.string.fragment_server_error;
    }

    @Override
    public void onButtonExitClicked() {
        // Calls the parent's back handling directly, so the exit button acts like the system back
        // key.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        defineLinkTryAgainString(R.string.fragment_server_error_button);
    }
}
