package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.LivenessSession;
import io.swagger.client.model.LivenessSessionResult;
import io.swagger.client.model.ProofSummary;
import io.swagger.client.model.Task;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Identity proofs: ID document and selfie liveness (bearer token required). */
public class ProofApi {
    /** Client used for the calls; public because callers also assign it directly. */
    public ApiClient apiClient;

    public ProofApi() {
        this(Configuration.getDefaultApiClient());
    }

    public ProofApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** POST /proofs/liveness: opens a liveness session (synchronous). */
    public LivenessSession startLiveness() throws ApiException {
        return apiClient.execute("POST", "/proofs/liveness", null, null, LivenessSession.class);
    }

    /** POST /proofs/summary: declares a proof before its files are sent. */
    public void proofPOSTSyncAsync(ProofSummary proofSummary, ApiCallback<Void> callback) throws ApiException {
        if (proofSummary == null) {
            throw new ApiException("Missing the required parameter 'proofSummary' when calling proofPOSTSyncAsync");
        }
        apiClient.executeAsync("POST", "/proofs/summary", proofSummary, null, null, callback);
    }

    /**
     * POST /proofs/file (multipart/form-data: type, recto, verso): sends a proof's images; answers
     * the task that analyses them.
     */
    public void proofPOSTFileAsync(String type, File recto, File verso, ApiCallback<Task> callback) throws ApiException {
        if (type == null) {
            throw new ApiException("Missing the required parameter 'type' when calling proofPOSTFileAsync");
        }
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        form.put("type", type);
        form.put("recto", recto);
        form.put("verso", verso);
        apiClient.executeAsync("POST", "/proofs/file", null, form, Task.class, callback);
    }

    /** POST /proofs/liveness/end: closes the liveness session with its outcome; answers the task. */
    public void endLivenessAsync(LivenessSessionResult livenessSessionResult, ApiCallback<Task> callback) throws ApiException {
        if (livenessSessionResult == null) {
            throw new ApiException("Missing the required parameter 'livenessSessionResult' when calling endLivenessAsync");
        }
        apiClient.executeAsync("POST", "/proofs/liveness/end", livenessSessionResult, null, Task.class, callback);
    }
}
