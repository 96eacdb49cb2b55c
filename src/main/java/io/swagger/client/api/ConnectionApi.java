package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.Consent;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Consents the user gave to third-party services (bearer token required). */
public class ConnectionApi {
    /** Client used for the calls; public because callers also assign it directly. */
    public ApiClient apiClient;

    public ConnectionApi() {
        this(Configuration.getDefaultApiClient());
    }

    public ConnectionApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** GET /consents: the consents given. */
    public void consentListGETAsync(ApiCallback<List<Consent>> callback) throws ApiException {
        apiClient.executeAsync("GET", "/consents", null, null, new TypeToken<List<Consent>>() {}.getType(), callback);
    }

    /** DELETE /consents/{clientId}: revokes the consent given to one service. */
    public void consentListDELETEAsync(String clientId, ApiCallback<Void> callback) throws ApiException {
        if (clientId == null) {
            throw new ApiException("Missing the required parameter 'clientId' when calling consentListDELETEAsync");
        }
        apiClient.executeAsync("DELETE", "/consents/" + apiClient.escapeString(clientId), null, null, null, callback);
    }
}
