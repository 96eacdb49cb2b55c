/*
 * Pushes the device's Firebase instance ID token to the backend whenever Firebase reports a
 * refresh. onTokenRefresh reads the current token and hands it to sendRegistrationToServer, which
 * waits for ApiUtils to supply a ready ApiClient and then issues an asynchronous PUT through
 * PushApi. Every outcome, success or failure at either stage, is absorbed without retry or user
 * feedback.
 */
package com.welnolin.mobidem.client.service;

import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.PushApi;
import io.swagger.client.model.Token;

import java.util.List;
import java.util.Map;

/**
 * Service to manage the sending of the firebase instance id
 */
public class ValidationInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "ValidationInstIDSrvc";

    /**
     * Held as a field so the callback given to pushPUTAsync stays referenced by the service; each
     * call to sendRegistrationToServer replaces it.
     */
    private ApiCallback<Void> apiCallback;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The token string is forwarded unchanged into the Token request body.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String tokenString) {
        // All four hooks are empty, so the server's answer is ignored and the token-sent setting
        // that WorkflowManagerService checks is left as it was.
        apiCallback = new ApiCallback<Void>() {
            @Override
            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

            }

            @Override
            public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {

            }

            @Override
            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

            }

            @Override
            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

            }
        };

        ApiUtils.getApiClient(new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(ApiClient apiClient) {
                // A fresh PushApi is bound to whichever client ApiUtils resolved for this call.
                PushApi pushApi = new PushApi();
                pushApi.setApiClient(apiClient);
                try {
                    Token pushToken = new Token();
                    pushToken.setToken(tokenString);
                    // The call only queues the request: the catch below covers errors raised while
                    // building or queuing it, while the server's reply goes to apiCallback.
                    pushApi.pushPUTAsync(pushToken, apiCallback);
                } catch (Exception e) {
                    //Nothing to do
                }
            }

            @Override
            public void onFailApiClientRetrieve(TokenException e) {
                //Nothing to do
            }
        }, new ApiUtils.ApiClientErrorCallback() {
            @Override
            public void onFailRetrieveEmail() {
                //Nothing to do
            }

            @Override
            public void onGetTokenAsTokenRefreshExpired() {
                //Nothing to do
            }

            @Override
            public void onGetTokenAsUndefined() {
                //Nothing to do
            }
        });
    }
}
