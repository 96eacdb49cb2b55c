/*
 * Runs an OpenID Connect authorization-code login in a WebView for the stored phone number.
 * onCreate clears the cache and cookies, builds the authorization URL with fresh random state and
 * nonce values, the number as login hint and the SIM's MCC and MNC when they resolve, then loads
 * it. Every navigation goes through webViewCallback, which rejects schemes other than https and
 * mobidem and intercepts URLs on the app's callback host. There, an error parameter or a wrong
 * state restarts the app, while a matching state exchanges the code through TokenUtils and checks
 * the ID token's nonce before storing the token and opening the workflow service. Page load and
 * SSL errors also restart the app or open the error screen.
 */
package com.welnolin.mobidem.client.activity.createAccount;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.activity.error.CreateAccountErrorActivity;
import com.welnolin.mobidem.client.exception.PhoneNumberException;
import com.welnolin.mobidem.client.preferences.SettingsHelper;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.NetworkUtils;
import com.welnolin.mobidem.client.utils.PhoneNumberUtils;
import com.welnolin.mobidem.client.utils.TokenUtils;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import io.swagger.client.model.NetworkCode;

import java.util.UUID;

public class CreateAccountAuthenticationActivity extends HistoryManagerActivity {

	private static final String TAG = "CreateAccountAuthenticationActivity";

	/**
	 * Names used both to build the authorization URL and to read the callback's query.
	 */
	private static final String URL_PARAM_RESPONSE_TYPE = "response_type";
	private static final String URL_PARAM_STATE = "state";
	private static final String URL_PARAM_LOGIN_HINT = "login_hint";
	private static final String URL_PARAM_NONCE = "nonce";
	private static final String URL_PARAM_CODE = "code";
	private static final String URL_PARAM_CLIENT_ID = "client_id";
	private static final String URL_PARAM_MNC = "mnc";
	private static final String URL_PARAM_MCC = "mcc";
	private static final String URL_PARAM_REDIRECT_URI = "redirect_uri";

	// Layout
	@BindView(R.id.fragment_mobile_connect_web)
	public WebView mobileConnectWebView;
	@BindView(R.id.fragment_mobile_connect_container_loading)
	public View loadingContainerView;
	@BindView(R.id.activity_create_account_coordinator_layout)
	public CoordinatorLayout coordinatorLayout;

	// Variables
	private String uniqueIdStateParameter;
	/**
	 * Set together with the state value in onCreate just before the URL loads; the token callback
	 * compares the ID token's nonce claim to it.
	 */
	private String uniqueIdNonceParameter;

	/**
	 * Removes cache, history, saved form data and cookies so no earlier login session is reused;
	 * before LOLLIPOP_MR1 cookies are cleared through CookieSyncManager, later through
	 * removeAllCookies and flush.
	 */
	@SuppressWarnings("deprecation")
	private void disableCookies() {
		mobileConnectWebView.clearCache(true);
		mobileConnectWebView.clearHistory();
		final WebSettings webSettings = mobileConnectWebView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
			cookieSyncMngr.startSync();
			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		} else {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
	}

	/**
	 * Shows the loading indicator in place of the page while a callback is processed.
	 */
	private void hideWebView() {
		mobileConnectWebView.setVisibility(View.INVISIBLE);
		loadingContainerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true when the URL was handled here, so the WebView does not load it, and false to
	 * let it load; any scheme other than https or mobidem, for example http, throws.
	 */
	private boolean webViewCallback(@NonNull final String urlStringReceived) {
		urlStringReceived.toLowerCase().trim();

		if (!(urlStringReceived.startsWith("https://") || urlStringReceived.startsWith("mobidem://")))
			throw new SecurityException("Protocol not supported for url " + urlStringReceived + ". Please use HTTPS");

		final Uri urlCallBack = Uri.parse(urlStringReceived);
		final Uri urlCallBackUri = Uri.parse("mobidem://com.welnolin.mobidem/");
		final Uri baseSignInUrl = Uri.parse(System.getProperty("mobidem.auth.url", "https://idp.example/auth/realms/app/protocol/openid-connect") + "/auth");

		// Only the host is compared, so a URL with the callback host is handled here whatever its
		// scheme.
		if (urlCallBackUri.getHost().equals(urlCallBack.getHost())) {

			hideWebView();

			final String code = urlCallBack.getQueryParameter(URL_PARAM_CODE);
			final String state = urlCallBack.getQueryParameter(URL_PARAM_STATE);
			final String error = urlCallBack.getQueryParameter("error");
			final String errorDescription = urlCallBack.getQueryParameter("error_description");
			// An error parameter is handled before state or code are looked at.
			if (error != null) {
				callBackWithErrorParameter();
				finish();
				return true;
			} else if (state != null && uniqueIdStateParameter.equals(state)) {
				if (code != null) {
					TokenUtils.retrieveToken(code, new TokenUtils.TokenResponseCallback() {
						@Override
						public void onTokenRetrieve(final TokenResponseModel tokenResponse) {
							// The nonce claim ties the ID token to this login request; a missing
							// claim gives null and fails the comparison.
							final JWT jwt = new JWT(tokenResponse.getIdToken());
							final Claim claim = jwt.getClaim(URL_PARAM_NONCE);
							final String nonce = claim != null? claim.asString() : null;
							if (CreateAccountAuthenticationActivity.this.uniqueIdNonceParameter.equals(nonce)) {
								// Conditions are marked validated only after the nonce matches.
								SettingsHelper.storeConditionsValidated(CreateAccountAuthenticationActivity.this, true);

								TokenUtils.assignToken(tokenResponse);

								IntentUtils.openWorkflowManagerService(CreateAccountAuthenticationActivity.this);
							} else {
								callBackWithStateNotMatchParameter();
							}
						}

						@Override
						public void onTokenRetrieveFail(final Exception ex) {
							// A failed token exchange shows the error screen without finishing
							// this activity.
							final Intent errorIntent = new Intent(CreateAccountAuthenticationActivity.this, CreateAccountErrorActivity.class);
							startActivity(errorIntent);
						}
					});
				}
			} else {
				callBackWithStateNotMatchParameter();
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Both callbacks restart the app with the same connection error message.
	 */
	public void callBackWithErrorParameter() {
		IntentUtils.reInitApp(this, R.string.error_url_connexion);
	}

	public void callBackWithStateNotMatchParameter() {
		IntentUtils.reInitApp(this, R.string.error_url_connexion);
	}

	public void hideToolbar() {
		toolbar.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back restarts the app instead of returning to the previous screen.
		IntentUtils.reInitApp(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account_authentification);
		ButterKnife.bind(this);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		try {
			// If no stored number can be read, the outer catch skips all setup and no page is
			// loaded.
			final String phoneNumber = SettingsHelper.retrievePhoneNumber(CreateAccountAuthenticationActivity.this);

			final WebViewClient webViewClient = new WebViewClient() {
				private void manageError(final int errorCode, final String description, @NonNull final String url) {
					// Loading the mobidem redirect can fail as an unsupported scheme, so that
					// error is treated as the login callback; other errors restart the app and
					// show the error screen.
					if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
						// URL not supported
						webViewCallback(url);
					} else {
						// IO error
						IntentUtils.reInitApp(CreateAccountAuthenticationActivity.this, R.string.error_internet_connexion);
						final Intent errorIntent = new Intent(CreateAccountAuthenticationActivity.this, CreateAccountErrorActivity.class);
						startActivity(errorIntent);
						finish();
					}
				}

				@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
					// Only the page itself counts: a failed image, icon or script leaves the login going.
					if (request.isForMainFrame())
						manageError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
				}

				@Override
				public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
					// This older callback has no main-frame information, so every error reported
					// here is handled.
					manageError(errorCode, description, failingUrl);
				}

				@Override
				public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
					// Cancelling refuses the page rather than loading it over the failed
					// certificate check.
					handler.cancel();
					IntentUtils.reInitApp(CreateAccountAuthenticationActivity.this, R.string.ssl_error);
				}

				@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
					return super.shouldInterceptRequest(view, request);
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
					return super.shouldInterceptRequest(view, url);
				}

				@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
					// Both overloads route through webViewCallback so callback URLs are caught on
					// any API level.
					final String url = request.getUrl().toString();
					return webViewCallback(url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					return webViewCallback(url);
				}
			};

			mobileConnectWebView.setVerticalScrollBarEnabled(true);

			mobileConnectWebView.getSettings().setJavaScriptEnabled(true);

			// The client is attached before loadUrl so the first navigation already goes through
			// it.
			mobileConnectWebView.setWebViewClient(webViewClient);
			mobileConnectWebView.clearCache(true);

			disableCookies();

			try {
				// The international form of the number is sent as the login hint.
				final String formattedPhoneNumber = PhoneNumberUtils.toInternationalPhoneNumber(phoneNumber, ConstUtils.CURRENT_LOCALE);
				// Each creation draws new random values, so a callback meant for an earlier
				// instance fails the state check.
				uniqueIdStateParameter = UUID.randomUUID().toString();
				uniqueIdNonceParameter = UUID.randomUUID().toString();
				NetworkCode networkCode = null;


				TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
				// The SIM operator code is mapped to a network; when nothing resolves, the MCC and
				// MNC parameters are left out.
				if (telephonyManager != null) {
					String simOperatorCode = telephonyManager.getSimOperator();
					networkCode = NetworkUtils.INSTANCE.getCurrentNetwork(simOperatorCode);
				}

				final String urlBase = System.getProperty("mobidem.auth.url", "https://idp.example/auth/realms/app/protocol/openid-connect") + "/auth" + "?scope=openid+birthdate";
				final Uri.Builder url = Uri.parse(urlBase).buildUpon()
						.appendQueryParameter(URL_PARAM_RESPONSE_TYPE, "code")
						.appendQueryParameter(URL_PARAM_STATE, uniqueIdStateParameter)
						.appendQueryParameter(URL_PARAM_NONCE, uniqueIdNonceParameter)
						.appendQueryParameter(URL_PARAM_CLIENT_ID, "YOUR_CLIENT_ID")
						.appendQueryParameter(URL_PARAM_LOGIN_HINT, formattedPhoneNumber)
						.appendQueryParameter(URL_PARAM_REDIRECT_URI, "mobidem://com.welnolin.mobidem/");
				// MCC and MNC are added only when the operator resolved to a network.
				if (networkCode != null) {
					url.appendQueryParameter(URL_PARAM_MCC, networkCode.getMcc())
							.appendQueryParameter(URL_PARAM_MNC, networkCode.getMnc());
				}
				final Uri uri = url.build();
				mobileConnectWebView.loadUrl(uri.toString());
			} catch (final PhoneNumberException e) {
			}

			// The toolbar is hidden once the login page has been requested, or after a number
			// conversion failure.
			hideToolbar();
		} catch (final PhoneNumberException ignored) {
		}
	}

}
