package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.Task;

/** Server-side tasks (bearer token required). */
public class TaskApi {
    /** Client used for the calls; public because callers also assign it directly. */
    public ApiClient apiClient;

    public TaskApi() {
        this(Configuration.getDefaultApiClient());
    }

    public TaskApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** GET /tasks/{uid}: a task's state. */
    public void taskGETAsync(String uid, ApiCallback<Task> callback) throws ApiException {
        if (uid == null) {
            throw new ApiException("Missing the required parameter 'uid' when calling taskGETAsync");
        }
        apiClient.executeAsync("GET", "/tasks/" + apiClient.escapeString(uid), null, null, Task.class, callback);
    }
}
