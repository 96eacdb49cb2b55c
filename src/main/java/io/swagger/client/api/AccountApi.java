package io.swagger.client.api;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.model.Account;
import io.swagger.client.model.Device;
import io.swagger.client.model.IdentityData;
import io.swagger.client.model.LoginEvent;
import io.swagger.client.model.Task;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/** The signed-in user's account (bearer token required). */
public class AccountApi {
    /** Client used for the calls; public because callers also assign it directly. */
    public ApiClient apiClient;

    public AccountApi() {
        this(Configuration.getDefaultApiClient());
    }

    public AccountApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** GET /account: the account. */
    public void accountGETAsync(ApiCallback<Account> callback) throws ApiException {
        apiClient.executeAsync("GET", "/account", null, null, Account.class, callback);
    }

    /** DELETE /account: asks for the account's deletion; answers the deletion task. */
    public void accountDELETEAsync(ApiCallback<Task> callback) throws ApiException {
        apiClient.executeAsync("DELETE", "/account", null, null, Task.class, callback);
    }

    /** GET /account/identity-data: the identity read from the account's proofs. */
    public void accountIdentityDataGETAsync(ApiCallback<IdentityData> callback) throws ApiException {
        apiClient.executeAsync("GET", "/account/identity-data", null, null, IdentityData.class, callback);
    }

    /** POST /account/consent?accepted=: the user's consent choice (true: automatic processing). */
    public void consentPOSTAsync(Boolean accepted, ApiCallback<Void> callback) throws ApiException {
        if (accepted == null) {
            throw new ApiException("Missing the required parameter 'accepted' when calling consentPOSTAsync");
        }
        apiClient.executeAsync("POST", "/account/consent?accepted=" + accepted, null, null, null, callback);
    }

    /** POST /account/email?email=: gives the account's email address, unconfirmed until the user follows the link mailed to it. */
    public void emailPOSTAsync(String email, ApiCallback<Void> callback) throws ApiException {
        if (email == null) {
            throw new ApiException("Missing the required parameter 'email' when calling emailPOSTAsync");
        }
        apiClient.executeAsync("POST", "/account/email?email=" + apiClient.escapeString(email), null, null, null, callback);
    }

    /** POST /account/birthplace?insee=: selects one of the account's candidate birth places. */
    public void candidateBirthplaceSelectAsync(String insee, ApiCallback<Void> callback) throws ApiException {
        if (insee == null) {
            throw new ApiException("Missing the required parameter 'insee' when calling candidateBirthplaceSelectAsync");
        }
        apiClient.executeAsync("POST", "/account/birthplace?insee=" + apiClient.escapeString(insee), null, null, null, callback);
    }

    /** POST /account/device: registers the user's device (synchronous). */
    public void accountDevicePOST(Device device) throws ApiException {
        if (device == null) {
            throw new ApiException("Missing the required parameter 'device' when calling accountDevicePOST");
        }
        apiClient.execute("POST", "/account/device", device, null, null);
    }

    /** GET /account/login-events: the account's sign-ins, newest first. */
    public void loginEventsGETAsync(ApiCallback<List<LoginEvent>> callback) throws ApiException {
        apiClient.executeAsync("GET", "/account/login-events", null, null, new TypeToken<List<LoginEvent>>() {}.getType(), callback);
    }
}
