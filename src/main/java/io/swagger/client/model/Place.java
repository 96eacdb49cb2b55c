/*
 * A town's INSEE code and display name, read-only as parsed; Serializable, like the Account that
 * lists these as candidate birthplaces.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A place (town) with its INSEE code. */
public class Place implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("insee")
    private String insee = null;

    @SerializedName("displayName")
    private String displayName = null;

    public String getInsee() {
        return insee;
    }

    public String getDisplayName() {
        return displayName;
    }
}
