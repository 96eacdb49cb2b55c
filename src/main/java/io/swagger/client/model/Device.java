/*
 * Describes the user's device by OS, version and model. It has only setters, so callers fill it
 * and each field stays null until set.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** The user's device. */
public class Device {
    @SerializedName("os")
    private OS os = null;

    @SerializedName("version")
    private String version = null;

    @SerializedName("model")
    private String model = null;

    public void setOs(OS os) {
        this.os = os;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
