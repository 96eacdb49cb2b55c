/*
 * Identity fields as parsed from JSON, all read-only and null when their key is absent. Dates and
 * countries are kept as plain strings, so callers parse them in the formats given above.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** Identity read from the account's proofs. Dates are yyyy-MM-dd, countries ISO 3166 alpha-3. */
public class IdentityData {
    @SerializedName("gender")
    private String gender = null;

    @SerializedName("firstName")
    private String firstName = null;

    @SerializedName("lastName")
    private String lastName = null;

    /**
     * A plain String such as 1990-05-17; nothing here parses or checks it, so a malformed value
     * passes through as is.
     */
    @SerializedName("birthDate")
    private String birthDate = null;

    @SerializedName("birthCountry")
    private String birthCountry = null;

    @SerializedName("birthPlace")
    private String birthPlace = null;

    public String getGender() {
        return gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public String getBirthPlace() {
        return birthPlace;
    }
}
