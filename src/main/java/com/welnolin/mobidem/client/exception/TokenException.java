package com.welnolin.mobidem.client.exception;

import com.welnolin.mobidem.client.utils.TokenState;

/**
 * This exception is raised when user is not authenticated or when token is expired.
 */
public class TokenException extends Exception {

  /**
   * Lets a catcher tell an unauthenticated user from an expired token by state rather than by
   * message text.
   */
  private TokenState tokenState;

  /**
   * Constructs a new {@code TokenException} class with the current
   * {@code TokenException#message} string that holds the message of
   * exception throw and the local {@code TokenState} state token.
   *
   * @param message    A message that contains the detailed message of exception throw.
   * @param tokenState The local state token.
   */
  public TokenException(String message, TokenState tokenState) {
    super(message);
    // Stored as passed; the constructor does not check for null.
    this.tokenState = tokenState;
  }

  /**
   * Gets the local {@code TokenState} state token.
   *
   * @return The local {@code TokenState} state token.
   */
  public TokenState getTokenState() {
    return tokenState;
  }
}
