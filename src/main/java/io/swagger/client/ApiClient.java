package io.swagger.client;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client of the REST API: base path, default headers, JSON and the OkHttp client. The API
 * classes in {@code io.swagger.client.api} send every call through {@link #execute} or
 * {@link #executeAsync}.
 */
public class ApiClient {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /** Base path when none is set: system property {@code mobidem.rest.url}, else the local host. */
    private String basePath = System.getProperty("mobidem.rest.url", "http://127.0.0.1/rest");
    private final Map<String, String> defaultHeaderMap = new LinkedHashMap<String, String>();
    private final OkHttpClient httpClient = new OkHttpClient();
    private final JSON json = new JSON();

    public ApiClient() {
        addDefaultHeader("User-Agent", "Swagger-Codegen/1.0.0/java");
    }

    public String getBasePath() {
        return basePath;
    }

    /** @param basePath base URL of the API, e.g. https://host/rest */
    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public JSON getJSON() {
        return json;
    }

    /** Adds a header sent with every request (e.g. Authorization). */
    public ApiClient addDefaultHeader(String key, String value) {
        defaultHeaderMap.put(key, value);
        return this;
    }

    /** @param connectionTimeout connect timeout in milliseconds */
    public ApiClient setConnectTimeout(int connectionTimeout) {
        httpClient.setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Escapes a path segment or query value. */
    public String escapeString(String str) {
        try {
            return URLEncoder.encode(str, "utf8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Sends a request and waits for its response.
     *
     * @param method     HTTP method
     * @param path       path under the base path, with its query string
     * @param body       object sent as JSON, or null
     * @param formParams when not null, the body is multipart/form-data: a File value becomes a file
     *                   part, any other value a text part, a null value is left out
     * @param returnType type of the JSON response, or null when the response has no body
     * @return the response, deserialized
     * @throws ApiException when the request fails or the status is outside 2xx
     */
    public <T> T execute(String method, String path, Object body, Map<String, Object> formParams, Type returnType) throws ApiException {
        try {
            return handleResponse(buildCall(method, path, body, formParams).execute(), returnType);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Sends a request without waiting; the callback gets the outcome on an OkHttp thread.
     * Parameters as {@link #execute}.
     *
     * @throws ApiException when the request cannot be built
     */
    public <T> void executeAsync(String method, String path, Object body, Map<String, Object> formParams, final Type returnType, final ApiCallback<T> callback) throws ApiException {
        buildCall(method, path, body, formParams).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onFailure(new ApiException(e), 0, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                T result;
                try {
                    result = handleResponse(response, returnType);
                } catch (ApiException e) {
                    callback.onFailure(e, response.code(), response.headers().toMultimap());
                    return;
                }
                callback.onSuccess(result, response.code(), response.headers().toMultimap());
            }
        });
    }

    private Call buildCall(String method, String path, Object body, Map<String, Object> formParams) throws ApiException {
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(basePath + path).header("Accept", "application/json");
        } catch (IllegalArgumentException e) {
            throw new ApiException(e);
        }
        for (Map.Entry<String, String> header : defaultHeaderMap.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        RequestBody requestBody = null;
        if (formParams != null) {
            MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
            for (Map.Entry<String, Object> param : formParams.entrySet()) {
                Object value = param.getValue();
                if (value instanceof File) {
                    File file = (File) value;
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    multipart.addFormDataPart(param.getKey(), file.getName(),
                            RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
                } else if (value != null) {
                    multipart.addFormDataPart(param.getKey(), value.toString());
                }
            }
            requestBody = multipart.build();
        } else if (body != null) {
            requestBody = RequestBody.create(JSON_TYPE, json.serialize(body));
        } else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            requestBody = RequestBody.create(JSON_TYPE, "");
        }
        return httpClient.newCall(builder.method(method, requestBody).build());
    }

    private <T> T handleResponse(Response response, Type returnType) throws ApiException {
        String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            throw new ApiException(e);
        }
        if (!response.isSuccessful()) {
            throw new ApiException(response.message(), body);
        }
        if (returnType == null || body.isEmpty()) {
            return null;
        }
        try {
            return json.deserialize(body, returnType);
        } catch (RuntimeException e) {
            throw new ApiException(e);
        }
    }
}
