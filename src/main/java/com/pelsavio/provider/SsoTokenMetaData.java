package com.pelsavio.provider;

import android.net.Uri;

/**
 * URIs of the app's own SSO provider (SsoProvider). /token holds one row with column "token" (the
 * TmEncrypt-encoded client token), /oidc one row with column "oidcstate" (the OIDC access token).
 * Sister apps serve the same paths under their own "...provider.sso" authorities.
 */
public class SsoTokenMetaData {
    public static final String AUTHORITY = "com.pelsavio.wifiprotection.provider.sso";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/token");
    public static final Uri OIDC_URI = Uri.parse("content://" + AUTHORITY + "/oidc");
}
