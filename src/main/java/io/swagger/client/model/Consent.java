/*
 * A consent as parsed from JSON, holding the third-party client's id and name and when it was
 * given. All three fields are read-only and null when their key is absent. Two consents count as
 * equal when all three fields match, which lets them be compared or kept in sets and maps.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

import java.util.Objects;

/** A consent the user gave to a third-party service. */
public class Consent {
    @SerializedName("clientId")
    private String clientId = null;

    @SerializedName("clientName")
    private String clientName = null;

    @SerializedName("createdDate")
    private DateTime createdDate = null;

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    /**
     * Objects.equals treats two nulls as equal, and the getClass check means an instance of a
     * subclass never equals a Consent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Consent other = (Consent) o;
        return Objects.equals(this.clientId, other.clientId)
                && Objects.equals(this.clientName, other.clientName)
                && Objects.equals(this.createdDate, other.createdDate);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal consents always get equal hashes.
        return Objects.hash(clientId, clientName, createdDate);
    }
}
