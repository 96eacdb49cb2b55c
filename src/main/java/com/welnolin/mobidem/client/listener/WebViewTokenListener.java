package com.welnolin.mobidem.client.listener;

import com.welnolin.mobidem.client.utils.TokenUtils;

/**
 * This class is an interface that override the {@link TokenUtils.TokenResponseCallback}. It will
 * receive a token and additional information if any error occurred. <br> Every method has to be
 * overriden with custom behavior.
 */
public interface WebViewTokenListener extends TokenUtils.TokenResponseCallback {

  /**
   * Method call when during the token reception there is an error.
   */
  public void callBackWithErrorParameter(String error, String description);

  /**
   * Method call when during the token reception there is a state verification error.
   */
  public void callBackWithStateNotMatchParameter();
}
