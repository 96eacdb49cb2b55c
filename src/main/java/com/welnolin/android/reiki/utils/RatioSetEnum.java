package com.welnolin.android.reiki.utils;

/**
 * Document ratios the native smart crop looks for.
 */
public enum RatioSetEnum {
    RATIO_ID
}
