/*
 * Carries the os and build strings of the app that made a proof. It has only setters, and is
 * filled before being set into a ProofSummary.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** The app build that made a proof. */
public class Client implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("os")
    private String os = null;

    @SerializedName("build")
    private String build = null;

    public void setOs(String os) {
        this.os = os;
    }

    public void setBuild(String build) {
        this.build = build;
    }
}
