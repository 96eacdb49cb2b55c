/*
 * A mobile network code pair, kept as strings so that leading zeros such as "01" survive. The
 * setters return this so calls chain, as in new NetworkCode().mcc("208").mnc("01"). Equality and
 * hashing both use the two fields.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/** A mobile network (MCC and MNC). */
public class NetworkCode {
    @SerializedName("mcc")
    private String mcc = null;

    @SerializedName("mnc")
    private String mnc = null;

    public NetworkCode mcc(String mcc) {
        this.mcc = mcc;
        return this;
    }

    public String getMcc() {
        return mcc;
    }

    public NetworkCode mnc(String mnc) {
        this.mnc = mnc;
        return this;
    }

    public String getMnc() {
        return mnc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NetworkCode other = (NetworkCode) o;
        // Objects.equals lets a null mcc or mnc equal a null on the other side.
        return Objects.equals(this.mcc, other.mcc)
                && Objects.equals(this.mnc, other.mnc);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal codes always hash alike.
        return Objects.hash(mcc, mnc);
    }
}
