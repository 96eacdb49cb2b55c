package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.Version;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Supported app builds (public). */
public class VersionApi {
    /** Client used for the calls; public because callers also assign it directly. */
    public ApiClient apiClient;

    public VersionApi() {
        this(Configuration.getDefaultApiClient());
    }

    public VersionApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** GET /versions: the supported builds per OS (synchronous). */
    public List<Version> getVersions() throws ApiException {
        return apiClient.execute("GET", "/versions", null, null, new TypeToken<List<Version>>() {}.getType());
    }
}
