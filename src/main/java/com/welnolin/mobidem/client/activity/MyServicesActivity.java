/*
 * Shows the user's consents as a list and lets each one be deleted. On creation it fetches the
 * list with an asynchronous consent-list GET. A delete button sends a DELETE keyed on that
 * consent's client id. Each request first gets an ApiClient from ApiUtils.getApiClient, and a
 * TokenException goes to ApiUtils' default handler. Success work is posted to the UI thread before
 * it touches views or the ServicesAdapter, and failures end in an error snackbar. An observer on
 * the adapter switches between the list and the empty-state view, and adapter state is saved and
 * restored through the Bundle across recreation.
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
import com.welnolin.mobidem.client.adapter.ServicesAdapter;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.listener.ToolbarTitleAssignation;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.ConstUtils;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.ConnectionApi;
import io.swagger.client.model.Consent;

import java.util.List;
import java.util.Map;

/**
 * Acts as its own ToolbarTitleAssignation, so assignTitle writes straight into the bound toolbar.
 */
public class MyServicesActivity extends HistoryManagerActivity implements ToolbarTitleAssignation {

    private static final String TAG = "HomeIdentityActivity";

    public static final String ACCOUNT_BUNDLE = "ACCOUNT_BUNDLE";
    public static final String WORKFLOW_BUNDLE = "WORKFLOW_BUNDLE";
    public static final String ACCOUNT_INTENT_EXTRA = "ACCOUNT_INTENT_EXTRA";
    public static final String WORKFLOW_INTENT_EXTRA = "WORKFLOW_INTENT_EXTRA";

    /**
     * These view fields are filled by ButterKnife.bind in onCreate, through
     * MyServicesActivity_ViewBinding. They must not be private, and they are null until binding
     * runs.
     */
    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    @BindView(R.id.activity_home_identity_coordinator_layout)
    public CoordinatorLayout coordinatorLayout;

    /**
     * Hidden only when the consent list arrives successfully; on a failed fetch it stays visible
     * behind the error snackbar.
     */
    @BindView(R.id.fragment_home_identity_loading)
    public View loadingView;

    /**
     * Empty-state view, hidden when a consent is added and shown again only when the adapter
     * reports that all consents were removed.
     */
    @BindView(R.id.fragment_home_identity_services_text_no_service)
    public View defaultView;

    @BindView(R.id.fragment_home_identity_list_services)
    public RecyclerView listServicesView;

    /**
     * Created in onCreate and shared by the fetch callback, the delete callback and the
     * save/restore methods; the callbacks null-check it before use.
     */
    private ServicesAdapter consentsAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_identity_services);
        // Must run before any use of toolbar or the list views, which are null until then.
        ButterKnife.bind(this);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Runs after setSupportActionBar, so the services title lands in the toolbar that now acts
        // as the action bar.
        assignTitle(getString(R.string.fragment_home_identity_service_title));

        consentsAdapter = new ServicesAdapter(this);
        // Vertical and not reversed; setOrientation on the next line sets the same orientation
        // again.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listServicesView.setLayoutManager(linearLayoutManager);
        listServicesView.setAdapter(consentsAdapter);
        // On recreation the adapter reads back what saveStates wrote in onSaveInstanceState.
        if (savedInstanceState != null) {
            if (consentsAdapter != null) {
                consentsAdapter.restoreStates(savedInstanceState);
            }
        }

        // Keeps the empty text and the list exclusive: any added consent shows the list, and only
        // onAllConsentsRemoved shows the empty text again. Removing single consents changes
        // neither view.
        consentsAdapter.registerConsentObserver(new ServicesAdapter.ConsentAdapterObserver() {
            @Override
            public void onConsentAdded(final Consent consent) {
                defaultView.setVisibility(View.GONE);
                listServicesView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onConsentsAdded(final List<Consent> consents) {
                // Delegates item by item, so an empty list leaves both views as they were.
                for (final Consent consent : consents) {
                    onConsentAdded(consent);
                }

            }

            @Override
            public void onConsentRemoved(final Consent consent) {

            }

            @Override
            public void onConsentsRemoved(final List<Consent> consents) {
                for (final Consent consent : consents) {
                    onConsentRemoved(consent);
                }
            }

            @Override
            public void onAllConsentsRemoved() {
                defaultView.setVisibility(View.VISIBLE);
                listServicesView.setVisibility(View.GONE);
            }
        });

        // First request: once a client is ready, fetch all consents; if the client cannot be
        // obtained, ApiUtils' default handling runs for this activity.
        ApiUtils.getApiClient(this,new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(final ApiClient apiClient) {
                // A fresh ConnectionApi for each request, bound to the client just delivered.
                final ConnectionApi connectionApi = new ConnectionApi();
                connectionApi.setApiClient(apiClient);
                try {
                    final ApiCallback<List<Consent>> callBack = new ApiCallback<List<Consent>>() {
                        @Override
                        public void onFailure(final ApiException e, final int statusCode, final Map<String, List<String>> responseHeaders) {
                            // Only the snackbar is shown here; loadingView is left as it is
                            // because only onSuccess hides it.
                            onErrorResponseTask();
                        }

                        @Override
                        public void onSuccess(final List<Consent> result, final int statusCode, final Map<String, List<String>> responseHeaders) {
                            // Hiding the loader and filling the adapter both happen on the UI
                            // thread, in that order.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (consentsAdapter != null) {
                                        loadingView.setVisibility(View.GONE);
                                        consentsAdapter.addConsents(result);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onDownloadProgress(final long bytesRead, final long contentLength, final boolean done) {

                        }

                        @Override
                        public void onUploadProgress(final long bytesWritten, final long contentLength, final boolean done) {

                        }
                    };

                    // Returns at once; the outcome arrives later through callBack.
                    connectionApi.consentListGETAsync(callBack);
                } catch (final ApiException e) {
                }
            }

            @Override
            public void onFailApiClientRetrieve(TokenException ex) {
                ApiUtils.onFailApiClientRetrieveDefault(MyServicesActivity.this, ex);
            }


        });
        // Each delete click gets its own ApiClient and request. The row is removed only after the
        // server reports success, in ApiCallbackDeleteConsent.
        consentsAdapter.setOnClickDeleteButton(new ServicesAdapter.OnClickDeleteButtonListener() {
            @Override
            public void onClickDelete(final Consent consent) {
                ApiUtils.getApiClient(MyServicesActivity.this, new ApiUtils.ApiClientReadyCallback() {
                    @Override
                    public void onApiClientReady(ApiClient apiClient) {
                        final ConnectionApi connectionApi = new ConnectionApi();
                        connectionApi.setApiClient(apiClient);
                        try {
                            // A callback per click, holding the consent to remove once the delete
                            // succeeds.
                            final ApiCallback<Void> callBack = new ApiCallbackDeleteConsent(consent);
                            connectionApi.consentListDELETEAsync(consent.getClientId(),callBack);
                        } catch (ApiException e) {
                        }
                    }

                    @Override
                    public void onFailApiClientRetrieve(TokenException ex) {
                        ApiUtils.onFailApiClientRetrieveDefault(MyServicesActivity.this, ex);
                    }
                });
            }
        });

    }

    /**
     * Builds the styled error snackbar on the coordinator layout with the services error text, and
     * shows it on the UI thread.
     */
    private void showErrorInSnackBar() {
        runOnUiThread(new Runnable() {
            public void run() {
                ConstUtils.buildErrorSnackBarWithStyle(MyServicesActivity.this, coordinatorLayout, R.string.error_services).show();
            }
        });
    }

    @Override
    public void assignTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the toolbar title after the superclass has handled the back press.
        assignTitle("");
    }

    /**
     * Shared failure path for both requests. It posts to the UI thread, where
     * showErrorInSnackBar's own runOnUiThread then runs at once because it is already on that
     * thread.
     */
    public void onErrorResponseTask() {
        runOnUiThread(new Runnable() {
            public void run() {
                showErrorInSnackBar();
            }
        });
    }


    /**
     * Inner class, so it reaches the activity's adapter and error handler. It keeps the consent so
     * that a successful DELETE removes that exact item.
     */
    public class ApiCallbackDeleteConsent implements ApiCallback<Void> {
        private Consent consent;


        public ApiCallbackDeleteConsent(Consent consent) {
            this.consent = consent;
        }

        @Override
        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
            onErrorResponseTask();
        }

        @Override
        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
            // Removal happens on the UI thread and only on success; on failure the row stays and
            // onFailure shows the snackbar instead.
            runOnUiThread( new Runnable() {
                public void run() {
                    if (consentsAdapter != null) {
                        consentsAdapter.removeConsent(consent);
                    }
                }
            });
        }

        @Override
        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

        }

        @Override
        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter writes its own state into outState, and onCreate passes the same Bundle back
        // to restoreStates.
        if (consentsAdapter != null) {
            consentsAdapter.saveStates(outState);
        }
    }
}
