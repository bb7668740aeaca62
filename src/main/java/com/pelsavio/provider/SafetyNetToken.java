package com.pelsavio.provider;

import android.net.Uri;

import com.auth0.android.jwt.JWT;

/**
 * Account identity parsed from the safety-net JWT that the sister app's provider serves at
 * ".../safetynet": the same claims as OIDCToken.
 */
public class SafetyNetToken extends OIDCToken {
    public SafetyNetToken(JWT jwt, Uri uri) {
        super(jwt, uri);
    }
}
