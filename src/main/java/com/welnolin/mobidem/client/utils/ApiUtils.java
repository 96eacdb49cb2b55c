/*
 * Builds swagger ApiClient instances for the REST service. getPublicApiClient sets the date
 * format, base URL, a 30 s connect timeout and certificate pins, and getApiClient adds a Bearer
 * header from TokenUtils before passing the client to a ready callback. When reading the token
 * throws, the TokenException state picks the path. An expired access token triggers a refresh for
 * the email held in ConstUtils and then a retry. The other states go to an error callback whose
 * default clears that email and restarts the app with a session error.
 */
package com.welnolin.mobidem.client.utils;

import android.content.Context;

import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.exception.TokenException;
import com.squareup.okhttp.CertificatePinner;

import io.swagger.client.ApiClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ApiUtils {


	/**
	 * Gets either the client with its token header set, or a TokenException when refreshing an
	 * expired access token fails.
	 */
	public interface ApiClientReadyCallback {

		void onApiClientReady(ApiClient apiClient);

		void onFailApiClientRetrieve(TokenException exception);

	}

	public interface ApiClientErrorCallback {

		void onGetTokenAsUndefined();

		void onGetTokenAsTokenRefreshExpired();

		void onFailRetrieveEmail();
	}

	private static final String TAG = "ApiUtils";

	private ApiUtils() {
	}

	/**
	 * TokenUtils.getToken throws TokenException when no usable access token exists, and the header
	 * is then left unset.
	 */
	private synchronized static void addDefaultHeader(ApiClient apiClient) throws TokenException {
		String tokenString = "Bearer " + TokenUtils.getToken().getAccessToken();
		apiClient.addDefaultHeader("Authorization", tokenString);
	}

	private static void reInitAppWithErrorMessage(Context context) {

		ConstUtils.deleteCurrentConnectedAccountEmail();
		IntentUtils.reInitAppWithErrorSessionMessage(context);
	}

	public synchronized static void getApiClient(final Context context, final ApiClientReadyCallback apiClientReadyCallback) {
		getApiClient(apiClientReadyCallback, new DefaultApiClientErrorCallback(context));
	}

	/**
	 * On the refresh path, the ready or fail callback is called from inside
	 * TokenUtils.refreshToken's callback, not directly from this method.
	 */
	public synchronized static void getApiClient(final ApiClientReadyCallback apiClientReadyCallback, ApiClientErrorCallback defaultErrorCallback) {
		final ApiClient apiClient = getPublicApiClient();
		try {
			addDefaultHeader(apiClient);
			apiClientReadyCallback.onApiClientReady(apiClient);
		} catch (TokenException tokenException) {
			switch (tokenException.getTokenState()) {
				case TOKEN_UNDEFINED:
				// TOKEN_UNDEFINED and any state not listed are both handled as an undefined token.
				default: {
					defaultErrorCallback.onGetTokenAsUndefined();
				}
				break;
				case ACCESS_TOKEN_EXPIRED: {
					String email = ConstUtils.getCurrentConnectedAccountEmail();
					// Without a stored email, no refresh is tried and onFailRetrieveEmail is
					// called.
					if (email != null && !email.isEmpty()) {
						TokenUtils.refreshToken(email, new TokenUtils.TokenResponseCallback() {
							@Override
							public void onTokenRetrieve(TokenResponseModel tokenResponseModel) {
								// The new token must be assigned before addDefaultHeader, which
								// reads it back through TokenUtils.getToken.
								TokenUtils.assignToken(tokenResponseModel);
								try {
									addDefaultHeader(apiClient);
									apiClientReadyCallback.onApiClientReady(apiClient);
								} catch (TokenException e) {
									ConstUtils.deleteCurrentConnectedAccountEmail();
									// The reported state is that of the first failure,
									// ACCESS_TOKEN_EXPIRED, not of this retry.
									apiClientReadyCallback.onFailApiClientRetrieve(new TokenException("Unable to refresh token", tokenException.getTokenState()));
								}
							}

							@Override
							public void onTokenRetrieveFail(Exception e) {
								ConstUtils.deleteCurrentConnectedAccountEmail();
								apiClientReadyCallback.onFailApiClientRetrieve(new TokenException("Unable to refresh token", tokenException.getTokenState()));
							}
						});
					} else {
						defaultErrorCallback.onFailRetrieveEmail();
					}
				}
				break;
				case REFRESH_TOKEN_EXPIRED: {
					defaultErrorCallback.onGetTokenAsTokenRefreshExpired();
				}
				break;
			}
		}
	}

	public static void onFailApiClientRetrieveDefault(Context context, TokenException exception) {
		IntentUtils.reInitAppWithErrorSessionMessage(context);
	}

	public synchronized static ApiClient getPublicApiClient() {
		ApiClient result = new ApiClient();
		// Z writes offsets such as +0100 without a colon; Locale.US keeps the output independent
		// of the device language.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		result.getJSON().setDateFormat(sdf);
		// The base URL comes from the mobidem.rest.url system property, with the built-in address
		// used when it is unset.
		result.setBasePath(System.getProperty("mobidem.rest.url", "https://idp.service.example/rest"));
		//Set timeout to 30s
		result.setConnectTimeout(30 * 1000);
		// If the URL cannot be parsed, the client is returned without certificate pins.
		try {
			URL baseUrl = new URL(System.getProperty("mobidem.rest.url", "https://idp.service.example/rest"));
			final CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();
			// The pinning host comes from a second read of the base URL setting, so the pins apply
			// to the host the API calls go to (pins only matter over https).
			certificatePinnerBuilder
					.add(baseUrl.getHost(), "sha1//AyiIi1vPf64K7OKX5/JdU+NoIo=")
					.add(baseUrl.getHost(), "sha1/UbxPdxcIz+UJ3enqpVSOkcBneFM=")
					.add(baseUrl.getHost(), "sha1/1S4TwavjSdrotJWU73w4Q2BkZr0=");
			final CertificatePinner certificatePinner = certificatePinnerBuilder.build();
			result.getHttpClient().setCertificatePinner(certificatePinner);
		}  catch (MalformedURLException ignored) {
		}
		return result;
	}

	/**
	 * Handles all three error cases the same way: it clears the stored account email, then
	 * restarts the app with the session error message.
	 */
	public static class DefaultApiClientErrorCallback implements ApiClientErrorCallback {

		public DefaultApiClientErrorCallback(Context context) {
			this.context = context;
		}

		private Context context;

		@Override
		public void onGetTokenAsUndefined() {
			reInitAppWithErrorMessage(context);
		}

		@Override
		public void onGetTokenAsTokenRefreshExpired() {
			reInitAppWithErrorMessage(context);
		}

		@Override
		public void onFailRetrieveEmail() {
			reInitAppWithErrorMessage(context);
		}
	}

}
