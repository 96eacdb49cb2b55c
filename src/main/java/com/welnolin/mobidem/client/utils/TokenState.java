package com.welnolin.mobidem.client.utils;

/**
 * Why TokenUtils.getToken() gave no usable token.
 */
public enum TokenState {
  /** No token was assigned yet, or it was reset. */
  TOKEN_UNDEFINED,
  /** The access token expired but the refresh token can still renew it. */
  ACCESS_TOKEN_EXPIRED,
  /** The refresh token expired too: the user must sign in again. */
  REFRESH_TOKEN_EXPIRED
}
