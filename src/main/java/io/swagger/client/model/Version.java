/*
 * One supported build for one OS; both getters return null when the key is absent.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A supported app build. */
public class Version {
    @SerializedName("os")
    private OS os = null;

    @SerializedName("build")
    private String build = null;

    public OS getOs() {
        return os;
    }

    public String getBuild() {
        return build;
    }
}
