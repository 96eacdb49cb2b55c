/*
 * Holds a JSON token reply as received: three token strings, plus access and refresh lifetimes in
 * seconds that are not yet turned into dates. It can be built from a JSONObject using the key
 * constants declared here, from explicit values, or from a Parcel. TokenModel reads its getters to
 * compute absolute expiration dates, and writeToParcel writes the five fields in the order the
 * Parcel constructor reads them back.
 */
package com.welnolin.mobidem.authentication.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseModel implements Parcelable, Serializable {

    /**
     * JSON keys read by the JSONObject constructor; renaming any of them changes which field of
     * the reply is read, and a key that the reply does not contain makes construction fail.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final Creator<TokenResponseModel> CREATOR = new Creator<TokenResponseModel>() {
        @Override
        public TokenResponseModel createFromParcel(Parcel in) {
            return new TokenResponseModel(in);
        }

        @Override
        public TokenResponseModel[] newArray(int size) {
            return new TokenResponseModel[size];
        }
    };
    public static final String EXPIRES_IN = "expires_in";
    public static final String ID_TOKEN = "id_token";
    public static final String REFRESH_EXPIRES_IN = "refresh_expires_in";
    public static final String REFRESH_TOKEN = "refresh_token";
    private String accessToken;
    private String idToken;
    private String refreshToken;
    /**
     * Both lifetimes count seconds from when the reply was received, not from a fixed point in
     * time.
     */
    private long refreshExpiresIn;
    private long expiresIn;

    /**
     * Reads in the order writeToParcel writes; the two longs come last, refresh lifetime before
     * access lifetime, and since both have the same type a swap on one side would silently
     * exchange them.
     */
    public TokenResponseModel(Parcel in) {
        accessToken = in.readString();
        idToken = in.readString();
        refreshToken = in.readString();
        refreshExpiresIn = in.readLong();
        expiresIn = in.readLong();
    }

    public TokenResponseModel(String accessToken, String idToken, String refreshToken, long refreshExpiresIn, long expiresIn) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.refreshExpiresIn = refreshExpiresIn;
        this.expiresIn = expiresIn;
    }

    /**
     * Every key is required: getString and getLong throw JSONException when a key is absent, so a
     * reply without id_token or refresh_token fails the whole construction. getLong also accepts
     * numeric strings and truncates decimals, so a value such as 299.9 becomes 299.
     */
    public TokenResponseModel(JSONObject tokenResponse) throws JSONException {
        this.accessToken = tokenResponse.getString(ACCESS_TOKEN);
        this.idToken = tokenResponse.getString(ID_TOKEN);
        this.refreshToken = tokenResponse.getString(REFRESH_TOKEN);
        this.refreshExpiresIn = tokenResponse.getLong(REFRESH_EXPIRES_IN);
        this.expiresIn = tokenResponse.getLong(EXPIRES_IN);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAccessToken() {
        return accessToken;
    }


    public long getExpiresIn() {
        return expiresIn;
    }

    public String getIdToken() {
        return idToken;
    }

    public long getRefreshExpiresIn() {
        return refreshExpiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }


    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setRefreshExpiresIn(long refreshExpiresIn) {
        this.refreshExpiresIn = refreshExpiresIn;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString() {
        return "TokenResponseModel{" +
                "\naccessToken='" + accessToken + '\'' +
                "\n, idToken='" + idToken + '\'' +
                "\n, refreshToken='" + refreshToken + '\'' +
                "\n, refreshExpiresIn='" + refreshExpiresIn + '\'' +
                "\n, expiresIn='" + expiresIn + '\'' +
                '}';
    }

    /**
     * Write order must mirror the Parcel constructor exactly; the flags argument is ignored
     * because every field is written the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(idToken);
        dest.writeString(refreshToken);
        dest.writeLong(refreshExpiresIn);
        dest.writeLong(expiresIn);
    }
}
