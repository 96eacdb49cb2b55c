package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The network check: when enabled, only these networks may use the service. */
public class Network {
    @SerializedName("isEnabled")
    private Boolean isEnabled = null;

    @SerializedName("codes")
    private List<NetworkCode> codes = null;

    /** false when absent */
    public boolean isIsEnabled() {
        return Boolean.TRUE.equals(isEnabled);
    }

    public List<NetworkCode> getCodes() {
        return codes;
    }
}
