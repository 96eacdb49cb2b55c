package io.swagger.client;

import java.util.List;
import java.util.Map;

/**
 * Callback of an asynchronous API call. It is called on an OkHttp thread, not the main thread.
 *
 * @param <T> The return type
 */
public interface ApiCallback<T> {
    /**
     * The request failed: the transport failed (status code 0, no headers) or the server answered
     * with a status outside 2xx.
     */
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);

    /** The request succeeded; result is null for calls without a response body. */
    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);

    /** Upload progress. This client does not report progress, so it is never called. */
    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    /** Download progress. This client does not report progress, so it is never called. */
    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
