package com.welnolin.mobidem.client.enums;

/**
 * Mobidem client internal steps enum
 */
public enum Step {
  /**
   * Declaration order sets ordinal() and compareTo(), so reordering changes both.
   */
  MAIL,
  ID,
  SELFIE,
  CHECK_MAIL
}
