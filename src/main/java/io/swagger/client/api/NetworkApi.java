package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.Network;

/** Mobile networks allowed to use the service (public). */
public class NetworkApi {
    /** Client used for the calls; public because callers also assign it directly. */
    public ApiClient apiClient;

    public NetworkApi() {
        this(Configuration.getDefaultApiClient());
    }

    public NetworkApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** GET /network: whether the network check is on and the allowed networks (synchronous). */
    public Network checkNetwork() throws ApiException {
        return apiClient.execute("GET", "/network", null, null, Network.class);
    }
}
