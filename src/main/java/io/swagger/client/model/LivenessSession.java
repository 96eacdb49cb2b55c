package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** An open liveness session; its token is handed to the capture. */
public class LivenessSession {
    @SerializedName("token")
    private String token = null;

    public String getToken() {
        return token;
    }
}
