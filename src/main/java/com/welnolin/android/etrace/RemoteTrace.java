package com.welnolin.android.etrace;

/**
 * The native trace sink of the engine library: trace levels and selectors per kind of trace point,
 * and text traces sent from Java.
 */
public class RemoteTrace {
    /**
     * Kind of trace point.
     */
    public enum TracePointType {
        Text
    }

    public native void setTraceLevel(TracePointType type, int level);

    /**
     * Only the trace lines of this type that match the regular expression are kept.
     */
    public native void setTraceSelector(TracePointType type, String regex);

    public static native void trace(String text);
}
