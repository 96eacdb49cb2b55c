/*
 * The outcome sent to close a liveness session; success stays null until setSuccess is called.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** Outcome of a liveness capture. */
public class LivenessSessionResult {
    @SerializedName("success")
    private Boolean success = null;

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
