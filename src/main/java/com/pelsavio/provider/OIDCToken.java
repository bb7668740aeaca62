/*
 * Holds a user's identity details taken from a JWT and carries them between components as a
 * Parcelable. The JWT constructor copies the raw token and named claims; the Parcel constructor
 * reads the same fields back in the exact order writeToParcel writes them. Equality and hashing
 * use only consumerAccountId, and toString prints only the combined CAID.
 */
package com.pelsavio.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.auth0.android.jwt.JWT;

import j$.util.Objects;

public class OIDCToken implements Parcelable {
    public String accessToken;
    public String consumerAccountId;
    public String email;
    public String firstName;
    public String lastName;
    public String signature;
    public String phone;

    public Uri uri;

    /**
     * phone is not read from the JWT here, so it stays null for tokens built this way.
     */
    public OIDCToken(JWT jwt, Uri uri) {
        this.accessToken = jwt.toString();
        this.email = jwt.getClaim("email").asString();
        this.consumerAccountId = jwt.getClaim("ConsumerAccountID").asString();
        this.signature = jwt.getClaim("Signature").asString();
        this.firstName = jwt.getClaim("FirstName").asString();
        this.lastName = jwt.getClaim("LastName").asString();
        this.uri = uri;
    }

    /**
     * Read order must match writeToParcel: accessToken, consumerAccountId, email, firstName,
     * lastName, signature, phone, then the URI string.
     */
    protected OIDCToken(Parcel in) {
        this.accessToken = in.readString();
        this.consumerAccountId = in.readString();
        this.email = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.signature = in.readString();
        this.phone = in.readString();
        this.uri = Uri.parse(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(consumerAccountId);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(signature);
        dest.writeString(phone);
        // uri must be non-null when parceling, since toString is called on it directly.
        dest.writeString(uri.toString());
    }

    public static final Parcelable.Creator<OIDCToken> CREATOR = new Parcelable.Creator<OIDCToken>() {
        @Override
        public OIDCToken createFromParcel(Parcel in) {
            return new OIDCToken(in);
        }

        @Override
        public OIDCToken[] newArray(int size) {
            return new OIDCToken[size];
        }
    };

    @Override
    public String toString() {
        // Only the CAID is printed, so the access token and personal fields stay out of logs.
        return "OIDCToken{" +
                "caid=" + getCAID() +
                '}';
    }

    /**
     * Joins account id and signature with a dot, e.g. "A1" and "S9" give "A1.S9"; a null part is
     * written as "null".
     */
    public String getCAID() {
        return this.consumerAccountId+"."+this.signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OIDCToken oidcToken = (OIDCToken) o;
        // Two tokens for the same account compare equal even when their access tokens or
        // signatures differ; hashCode matches this rule.
        return Objects.equals(consumerAccountId, oidcToken.consumerAccountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(consumerAccountId);
    }
}
