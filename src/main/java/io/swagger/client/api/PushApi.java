package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.Token;

/** Push messaging (bearer token required). */
public class PushApi {
    /** Client used for the calls; public because callers also assign it directly. */
    public ApiClient apiClient;

    public PushApi() {
        this(Configuration.getDefaultApiClient());
    }

    public PushApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** PUT /push: the device's push token. */
    public void pushPUTAsync(Token token, ApiCallback<Void> callback) throws ApiException {
        if (token == null) {
            throw new ApiException("Missing the required parameter 'token' when calling pushPUTAsync");
        }
        apiClient.executeAsync("PUT", "/push", token, null, null, callback);
    }
}
