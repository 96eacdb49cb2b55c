package com.welnolin.android.reiki.utils;

/**
 * A corner of an EdgeResult, in image pixels (built by the native smart crop).
 */
public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
