package com.welnolin.mobidem.client.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.exception.PhoneNumberException;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.PhoneNumberUtils;

import java.util.Locale;

/**
 * Manager for preference.
 */
public class SettingsHelper {

  private static final String TAG = "SettingsHelper";

  /**
   * Method to check if it's the first launch.
   *
   * @param context The context
   * @return Return true if it's the first launch.
   */
  public static boolean isFirstLaunch(Context context) {
    String first_launch_key = context.getString(R.string.pref_first_launch_key);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to true, so an install with nothing stored reports a first launch until
    // setFirstLaunch(false) is stored.
    return settingsPrefs.getBoolean(first_launch_key, true);
  }

  /**
   * Set value for first launch.
   *
   * @param context     The context
   * @param firstLaunch Value to be stored
   */
  public static void setFirstLaunch(Context context, boolean firstLaunch) {
    String first_launch_key = context.getString(R.string.pref_first_launch_key);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settingsPrefs.edit();
    editor.putBoolean(first_launch_key, firstLaunch);
    // apply() writes to disk asynchronously, but later reads in this process see the new value at
    // once.
    editor.apply();
  }

  /**
   * Method to check if conditions have been validated
   *
   * @param context The context
   * @return Return true if conditions have been validated
   */
  public static boolean retrieveConditionsValidated(Context context) {
    String conditions_key = context.getString(R.string.pref_conditions_validated);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing key reads as false, the same as a stored false.
    return settingsPrefs.contains(conditions_key) && settingsPrefs
        .getBoolean(conditions_key, false);
  }

  /**
   * Store preference.
   *
   * @param context   The context
   * @param validated Value to be stored
   */
  public static void storeConditionsValidated(Context context, boolean validated) {
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settingsPrefs.edit();
    editor.putBoolean(context.getString(R.string.pref_conditions_validated), validated);
    editor.apply();
  }

  /**
   * Store phone number.
   *
   * @param context     The context
   * @param phoneNumber Value to be stored
   */
  public static void storePhoneNumber(Context context, String phoneNumber) {
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settingsPrefs.edit();
    // Stored without validation; a malformed value is only rejected later, by retrievePhoneNumber.
    editor.putString(context.getString(R.string.pref_phone_number_key), phoneNumber);
    editor.apply();
  }

  /**
   * Load stored phone number.
   *
   * @param context The context
   * @return The stored phone number
   * @throws PhoneNumberException The phone number exception thrown
   */
  public static String retrievePhoneNumber(Context context) throws PhoneNumberException {
    String phoneNumberKey = context.getString(R.string.pref_phone_number_key);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);

    // Two distinct failures, each with its own message: the key is absent, or the stored value
    // fails PhoneNumberUtils validation for ConstUtils.CURRENT_LOCALE rather than for any caller's
    // locale.
    if (settingsPrefs.contains(phoneNumberKey)) {
      String phoneNumber = settingsPrefs.getString(phoneNumberKey, "");
      if (PhoneNumberUtils.isValidPhoneNumber(phoneNumber, ConstUtils.CURRENT_LOCALE)) {
        return phoneNumber;
      }
      throw new PhoneNumberException("Phone number not well formatted");
    }
    throw new PhoneNumberException("Phone number not present in preferences");
  }

  /**
   * Reset stored phone number
   *
   * @param context The context
   */
  public static void resetPhoneNumber(Context context) {
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settingsPrefs.edit();
    // Removes the key instead of storing an empty value, so retrievePhoneNumber then reports the
    // number as not present.
    editor.remove(context.getString(R.string.pref_phone_number_key));
    editor.apply();
  }

  /**
   * Check if phone number is contains and if condition has been validated
   *
   * @param context     The context
   * @param phoneNumber Phone number to test
   * @return True if contained and condition has been validated.
   */
  public static boolean isPhoneNumberContainsConditionsValidated(Context context,
      String phoneNumber, Locale locale) {
    boolean result = false;
    try {
      // The stored number is checked against CURRENT_LOCALE but expanded with the caller's locale;
      // phoneNumber must equal one of the associated forms exactly. Conditions are read only after
      // a match.
      result = PhoneNumberUtils
          .getAllPhoneNumbersAssociated(retrievePhoneNumber(context), locale)
          .contains(phoneNumber) && retrieveConditionsValidated(context);
    } catch (PhoneNumberException e) {
      // A missing or malformed stored number leaves the result false instead of throwing.
    }
    return result;
  }

  /**
   * Set that the user has shown the notation popup
   *
   * @param context     The context
   * @param showedPopup True or false
   */
  public static void setHasShowedNotationPopup(Context context, boolean showedPopup) {
    String notationPopupkey = context.getString(R.string.pref_notation_popup_key);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settingsPrefs.edit();
    editor.putBoolean(notationPopupkey, showedPopup);
    editor.apply();
  }

  /**
   * Check if the user has shown the notation popup
   *
   * @param context The context
   * @return True or false
   */
  public static boolean hasShowedNotationPopup(Context context) {
    String notationPopupkey = context.getString(R.string.pref_notation_popup_key);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to false, so the popup counts as not shown until set.
    return settingsPrefs.getBoolean(notationPopupkey, false);
  }

  /**
   * Set that the user has sent the token
   *
   * @param context      The context
   * @param isTokenSent True or false
   */
  public static void setTokenSent(Context context, boolean isTokenSent) {
    String tokenSentKey = context.getString(R.string.pref_token_sent_key);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settingsPrefs.edit();
    editor.putBoolean(tokenSentKey, isTokenSent);
    editor.apply();
  }

  /**
   * Check if the user has sent the token
   *
   * @param context The context
   * @return True or false
   */
  public static boolean isTokenSent(Context context) {
    String tokenSentKey = context.getString(R.string.pref_token_sent_key);
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to false, so the token counts as not sent until set.
    return settingsPrefs.getBoolean(tokenSentKey, false);
  }


}
