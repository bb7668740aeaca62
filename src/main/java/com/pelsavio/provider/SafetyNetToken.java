package com.pelsavio.provider;

import android.net.Uri;

import com.auth0.android.jwt.JWT;

/**
 * Account identity parsed from the safety-net JWT that the sister app's provider serves at
 * ".../safetynet". Same claims as OIDCToken.
 */
public class SafetyNetToken {
    public String accessToken;
    public String consumerAccountId;
    public String email;
    public String firstName;
    public String lastName;
    public String signature;

    public Uri uri;

    public SafetyNetToken(JWT jwt, Uri uri) {
        this.accessToken = jwt.toString();
        this.email = jwt.getClaim("email").asString();
        this.consumerAccountId = jwt.getClaim("ConsumerAccountID").asString();
        this.signature = jwt.getClaim("Signature").asString();
        this.firstName = jwt.getClaim("FirstName").asString();
        this.lastName = jwt.getClaim("LastName").asString();
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Only the CAID is printed, so logging the object does not include the token.
        return "SafetyNetToken{" +
                "caid=" + getCAID() +
                '}';
    }

    public String getCAID() {
        return this.consumerAccountId + "." + this.signature;
    }
}
