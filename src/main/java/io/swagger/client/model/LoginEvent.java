/*
 * One sign-in, read-only as parsed: its time, the client's name and the IP address.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A sign-in to the account; timestamp in epoch milliseconds. */
public class LoginEvent {
    @SerializedName("timestamp")
    private Long timestamp = null;

    @SerializedName("clientName")
    private String clientName = null;

    @SerializedName("ipAddress")
    private String ipAddress = null;

    /** 0 when absent */
    public long getTimestamp() {
        // Unboxing a null Long would throw, so null is checked first and mapped to 0.
        return timestamp == null ? 0 : timestamp;
    }

    public String getClientName() {
        return clientName;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
