package com.welnolin.mobidem.client.utils;

import androidx.annotation.NonNull;

import com.welnolin.mobidem.authentication.KeyCloakAuth;
import com.welnolin.mobidem.authentication.model.TokenModel;
import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.exception.TokenException;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user's tokens in memory and gets new ones from the KeyCloak token endpoint
 * (KeyCloakUtils.getConfig()). Callbacks run on OkHttp's threads.
 */
public class TokenUtils {

  public interface TokenResponseCallback {
    void onTokenRetrieve(TokenResponseModel tokenResponseModel);

    void onTokenRetrieveFail(Exception exception);
  }

  /** Lost when the process ends, like the account email kept by ConstUtils. */
  private static TokenModel token = null;

  private static KeyCloakAuth keyCloakAuth = null;

  private TokenUtils() {
  }

  /**
   * @return the current tokens
   * @throws TokenException TOKEN_UNDEFINED with no tokens, REFRESH_TOKEN_EXPIRED once the refresh
   *                        token expired, ACCESS_TOKEN_EXPIRED once only the access token expired
   */
  public static synchronized TokenModel getToken() throws TokenException {
    if (token == null) {
      throw new TokenException("No token", TokenState.TOKEN_UNDEFINED);
    }
    Date now = new Date();
    if (!now.before(token.getRefreshExpirationDate())) {
      throw new TokenException("Refresh token expired", TokenState.REFRESH_TOKEN_EXPIRED);
    }
    if (!now.before(token.getExpirationDate())) {
      throw new TokenException("Access token expired", TokenState.ACCESS_TOKEN_EXPIRED);
    }
    return token;
  }

  /**
   * Keeps the tokens of a token endpoint response, with their lifetimes counted from now.
   */
  public static synchronized void assignToken(TokenResponseModel tokenResponseModel) {
    token = new TokenModel(tokenResponseModel);
  }

  public static synchronized void resetToken() {
    token = null;
  }

  /**
   * Exchanges the authorization code of the sign-in redirect for tokens.
   */
  public static void retrieveToken(String code, TokenResponseCallback callback) {
    try {
      getKeyCloakAuth().getAccessTokenWithCode(code, new TokenCallback(callback));
    } catch (Exception e) {
      callback.onTokenRetrieveFail(e);
    }
  }

  /**
   * Gets new tokens with the kept refresh token; username is the account email.
   */
  public static void refreshToken(String username, TokenResponseCallback callback) {
    TokenModel currentToken;
    synchronized (TokenUtils.class) {
      currentToken = token;
    }
    if (currentToken == null || currentToken.getRefreshToken() == null) {
      callback.onTokenRetrieveFail(new TokenException("No refresh token", TokenState.TOKEN_UNDEFINED));
      return;
    }
    try {
      getKeyCloakAuth().refreshAccessTokenWithRefresh(currentToken.getRefreshToken(), username, new TokenCallback(callback));
    } catch (Exception e) {
      callback.onTokenRetrieveFail(e);
    }
  }

  /**
   * One client for the app, certificate-pinned on the token host (pins apply to https only).
   */
  private static synchronized KeyCloakAuth getKeyCloakAuth() throws Exception {
    if (keyCloakAuth == null) {
      keyCloakAuth = new KeyCloakAuth(KeyCloakUtils.getConfig(), false, true);
    }
    return keyCloakAuth;
  }

  /**
   * Turns the token endpoint's JSON answer into a TokenResponseModel; any other answer fails.
   */
  private static class TokenCallback implements Callback {
    private final TokenResponseCallback callback;

    TokenCallback(TokenResponseCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
      callback.onTokenRetrieveFail(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
      TokenResponseModel tokenResponseModel;
      try (ResponseBody body = response.body()) {
        if (!response.isSuccessful() || body == null) {
          throw new IOException("Token request failed with HTTP " + response.code());
        }
        tokenResponseModel = new TokenResponseModel(new JSONObject(body.string()));
      } catch (IOException | JSONException e) {
        callback.onTokenRetrieveFail(e);
        return;
      }
      callback.onTokenRetrieve(tokenResponseModel);
    }
  }
}
