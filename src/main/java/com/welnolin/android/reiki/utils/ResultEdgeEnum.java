package com.welnolin.android.reiki.utils;

/**
 * Outcome of SmartCrop.computeEdges.
 */
public enum ResultEdgeEnum {
    EDGES_FOUND,
    NO_EDGES
}
