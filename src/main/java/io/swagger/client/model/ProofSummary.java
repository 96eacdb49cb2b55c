/*
 * Pairs a proof's type and status with the app build that made it; Serializable, like the Account
 * that lists these. Callers fill it with setters before posting it, and client has no getter.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A proof of the account and its status. */
public class ProofSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("type")
    private ProofType type = null;

    @SerializedName("status")
    private ProofStatus status = null;

    @SerializedName("client")
    private Client client = null;

    public ProofType getType() {
        return type;
    }

    public void setType(ProofType type) {
        this.type = type;
    }

    public ProofStatus getStatus() {
        return status;
    }

    public void setStatus(ProofStatus status) {
        this.status = status;
    }

    public void setClient(Client client) {
        this.client = client;
    }
}
