/*
 * Holds the user's account as Gson reads it from JSON. Each field is bound to the key in its
 * @SerializedName, and a key missing from the JSON leaves its field null. Only email has a setter,
 * so every other value stays as it was parsed.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.List;

/** The user's account. */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("phoneNumber")
    private String phoneNumber = null;

    @SerializedName("email")
    private String email = null;

    @SerializedName("emailVerified")
    private Boolean emailVerified = null;

    @SerializedName("status")
    private AccountStatus status = null;

    @SerializedName("proofs")
    private List<ProofSummary> proofs = null;

    @SerializedName("deletedDate")
    private DateTime deletedDate = null;

    @SerializedName("suspensionReason")
    private SuspensionReason suspensionReason = null;

    @SerializedName("candidateBirthplaces")
    private List<Place> candidateBirthplaces = null;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** false when absent */
    public boolean isEmailVerified() {
        // Comparing through Boolean.TRUE avoids unboxing a null field, which would throw a
        // NullPointerException, so both null and false give false.
        return Boolean.TRUE.equals(emailVerified);
    }

    public AccountStatus getStatus() {
        return status;
    }

    public List<ProofSummary> getProofs() {
        return proofs;
    }

    public DateTime getDeletedDate() {
        return deletedDate;
    }

    public SuspensionReason getSuspensionReason() {
        return suspensionReason;
    }

    public List<Place> getCandidateBirthplaces() {
        return candidateBirthplaces;
    }
}
