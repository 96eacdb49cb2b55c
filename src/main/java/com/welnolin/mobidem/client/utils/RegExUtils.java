package com.welnolin.mobidem.client.utils;

/**
 * Character helpers for phone numbers.
 */
public class RegExUtils {

  private RegExUtils() {
  }

  /**
   * @return the number of digits in the string, e.g. 11 for "+33 6 12 34 56 78"
   */
  public static int countIntegers(String value) {
    int count = 0;
    for (int i = 0; i < value.length(); i++) {
      if (Character.isDigit(value.charAt(i))) {
        count++;
      }
    }
    return count;
  }

  /**
   * Keeps only the digits and the "+" of an international prefix, so "+33 6.12-34" gives
   * "+3361234".
   */
  public static String removeSpecialChars(String value) {
    return value.replaceAll("[^0-9+]", "");
  }
}
