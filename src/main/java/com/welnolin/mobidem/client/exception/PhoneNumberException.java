package com.welnolin.mobidem.client.exception;

/**
 * This exception is raised when trying to load the phone number from the shared preferences.
 */
public class PhoneNumberException extends Exception {

  /**
   * Constructs a new {@code PhoneNumberException} class with the current
   * {@code PhoneNumberException#message} string that holds the message of
   * exception throw.
   *
   * @param message A message that contains the detailed message of exception throw.
   */
  public PhoneNumberException(String message) {
    // SettingsHelper.retrievePhoneNumber throws this both when the key is absent and when the
    // stored value fails validation.
    super(message);
  }
}
