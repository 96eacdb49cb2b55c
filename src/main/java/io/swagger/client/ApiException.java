package io.swagger.client;

/**
 * Failure of an API call: a request that could not be built or sent, or a response outside 2xx
 * (its body is kept as text).
 */
public class ApiException extends Exception {
    private String responseBody = null;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }

    /** The body of the HTTP response, null when none was received. */
    public String getResponseBody() {
        return responseBody;
    }
}
