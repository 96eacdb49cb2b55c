/*
 * Shows the signed-in account's login history. onCreate sets up the list and a loading view, asks
 * ApiUtils for an API client, and with it requests the login events asynchronously. A success
 * hides the loading view and hands the events to LoginHistoryAdapter; a failed response or a call
 * that cannot be started both go through onErrorResponseTask, which hides the loading view and
 * shows an error snackbar. A client that cannot be obtained is left to ApiUtils' default handling.
 * Every view change is posted to the UI thread because the request callbacks arrive on other
 * threads.
 */
package com.welnolin.mobidem.client.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.adapter.LoginHistoryAdapter;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.ConstUtils;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.AccountApi;
import io.swagger.client.model.LoginEvent;

import java.util.List;
import java.util.Map;

/**
 * Lists the account's login events (date and time, service, IP address) fetched from the server.
 */
public class MyHistoryActivity extends HistoryManagerActivity {

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Parent view of the error snackbar shown by onErrorResponseTask.
     */
    @BindView(R.id.activity_home_identity_coordinator_layout)
    public CoordinatorLayout coordinatorLayout;

    @BindView(R.id.fragment_home_identity_history_loading)
    public View loadingView;

    @BindView(R.id.fragment_home_identity_history_list)
    public RecyclerView listHistoryView;

    private LoginHistoryAdapter loginHistoryAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_identity_history);
        ButterKnife.bind(this);

        toolbar.setTitle(getString(R.string.fragment_home_identity_history_title));
        setSupportActionBar(toolbar);
        showBackButton();

        loginHistoryAdapter = new LoginHistoryAdapter(this);
        listHistoryView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listHistoryView.setAdapter(loginHistoryAdapter);
        // Stays visible until the request either succeeds or fails; both paths set it to GONE.
        loadingView.setVisibility(View.VISIBLE);

        ApiUtils.getApiClient(this, new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(final ApiClient apiClient) {
                // A fresh AccountApi for this request, pointed at the client ApiUtils supplied.
                final AccountApi accountApi = new AccountApi();
                accountApi.setApiClient(apiClient);
                try {
                    accountApi.loginEventsGETAsync(new ApiCallback<List<LoginEvent>>() {
                        @Override
                        public void onFailure(final ApiException e, final int statusCode, final Map<String, List<String>> responseHeaders) {
                            onErrorResponseTask();
                        }

                        @Override
                        public void onSuccess(final List<LoginEvent> result, final int statusCode, final Map<String, List<String>> responseHeaders) {
                            // The API callback runs off the main thread.
                            runOnUiThread(() -> {
                                loadingView.setVisibility(View.GONE);
                                // A null body only hides the loading view; the list stays as it
                                // was.
                                if (result != null) {
                                    loginHistoryAdapter.addLoginEvents(result);
                                }
                            });
                        }

                        @Override
                        public void onUploadProgress(final long bytesWritten, final long contentLength, final boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(final long bytesRead, final long contentLength, final boolean done) {
                        }
                    });
                } catch (final ApiException e) {
                    // Raised when the call cannot be started at all; it lands on the same error
                    // path as a failed response.
                    onErrorResponseTask();
                }
            }

            @Override
            public void onFailApiClientRetrieve(final TokenException exception) {
                ApiUtils.onFailApiClientRetrieveDefault(MyHistoryActivity.this, exception);
            }
        });
    }

    /**
     * Hides the loading view and shows the error in a snackbar; callable from any thread.
     */
    public void onErrorResponseTask() {
        runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            ConstUtils.buildErrorSnackBarWithStyle(MyHistoryActivity.this, coordinatorLayout, R.string.error_history).show();
        });
    }
}
