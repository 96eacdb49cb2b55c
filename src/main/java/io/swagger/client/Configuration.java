package io.swagger.client;

public class Configuration {
    private static ApiClient defaultApiClient = new ApiClient();

    /** The client the API classes use when none is given. */
    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }
}
