/*
 * Stores an access token, an id token and a refresh token together with the absolute moments when
 * the access and refresh tokens expire. The constructor that takes a TokenResponseModel turns its
 * lifetimes in seconds into Dates by adding them to the current clock, so its result depends on
 * when it is called. The Parcel constructor and writeToParcel carry the same five fields in the
 * same order, so an instance can pass between Android components, and Serializable also allows
 * plain Java serialization.
 */
package com.welnolin.mobidem.authentication.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class TokenModel implements Parcelable, Serializable {

    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the Parcel
     * constructor.
     */
    public static final Creator<TokenModel> CREATOR = new Creator<TokenModel>() {
        @Override
        public TokenModel createFromParcel(Parcel in) {
            return new TokenModel(in);
        }

        @Override
        public TokenModel[] newArray(int size) {
            return new TokenModel[size];
        }
    };
    private String accessToken;
    private String idToken;
    private String refreshToken;
    private Date refreshExpirationDate;
    private Date expirationDate;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on only
     * one side would put each string into the wrong field.
     */
    public TokenModel(Parcel in) {
        accessToken = in.readString();
        idToken = in.readString();
        refreshToken = in.readString();
        refreshExpirationDate = (Date) in.readSerializable();
        expirationDate = (Date) in.readSerializable();
    }

    public TokenModel(TokenResponseModel tokenResponseModel) {
        this.accessToken = tokenResponseModel.getAccessToken();
        this.idToken = tokenResponseModel.getIdToken();
        this.refreshToken = tokenResponseModel.getRefreshToken();
        Calendar refreshExpirationCal = Calendar.getInstance();
        // The long lifetime is cast to int, which keeps only its low 32 bits, so lifetimes above
        // Integer.MAX_VALUE seconds are not preserved; for a refresh lifetime of 1800 the date
        // becomes the current time plus 30 minutes.
        refreshExpirationCal.add(Calendar.SECOND, (int) tokenResponseModel.getRefreshExpiresIn());
        this.refreshExpirationDate = refreshExpirationCal.getTime();
        // A separate Calendar reads the clock again, so each date is measured from its own current
        // time; an expiresIn of 300 yields the current time plus 5 minutes.
        Calendar expirationCal = Calendar.getInstance();
        expirationCal.add(Calendar.SECOND, (int) tokenResponseModel.getExpiresIn());
        this.expirationDate = expirationCal.getTime();
    }

    public TokenModel(String accessToken, String idToken, String refreshToken, Date refreshExpirationDate, Date expirationDate) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.refreshExpirationDate = refreshExpirationDate;
        this.expirationDate = expirationDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getIdToken() {
        return idToken;
    }

    public Date getRefreshExpirationDate() {
        return refreshExpirationDate;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Setters change single fields without recomputing anything, so storing a new access token
     * leaves the expiration date as it was until setExpirationDate is also called.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setRefreshExpirationDate(Date refreshExpirationDate) {
        this.refreshExpirationDate = refreshExpirationDate;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString() {
        return "TokenModel{" +
                "accessToken='" + accessToken + '\'' +
                "\n, idToken='" + idToken + '\'' +
                "\n, refreshToken='" + refreshToken + '\'' +
                "\n, refreshExpirationDate=" + refreshExpirationDate +
                "\n, expirationDate=" + expirationDate +
                '}';
    }

    /**
     * Write order must match the reads in the Parcel constructor; the dates go through
     * writeSerializable because Parcel has no direct Date support.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(idToken);
        dest.writeString(refreshToken);
        dest.writeSerializable(refreshExpirationDate);
        dest.writeSerializable(expirationDate);
    }
}
