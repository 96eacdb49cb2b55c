/*
 * Wraps the push token in a JSON object under the key token.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A push messaging token. */
public class Token {
    @SerializedName("token")
    private String token = null;

    public void setToken(String token) {
        this.token = token;
    }
}
