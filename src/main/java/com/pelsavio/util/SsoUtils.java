/*
 * Shares a single-sign-on client token and an OIDC access token through content providers. It uses
 * both the local provider at the SsoTokenMetaData URIs and the ".provider.sso" providers of
 * installed apps that pass isSameSigner. Each cross-app routine lists installed packages with
 * their providers, filters authorities by substring and by signer, then queries the provider's
 * /token, /oidc or /safetynet path. Reads try the local provider first; on a miss they copy the
 * first peer token found into the local provider, so later reads succeed locally. Writes update
 * when the provider already returns a row and insert otherwise.
 */
package com.pelsavio.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.auth0.android.jwt.JWT;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.provider.SafetyNetToken;
import com.pelsavio.provider.SsoTokenMetaData;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;

public class SsoUtils {

    private static final String LOG_TAG = LogInformation.makeLogTag(SsoUtils.class);

    /** Tokens are shared only with this app and apps signed with its certificate. */
    private static boolean isSameSigner(Context context, String packageName) {
        // This app's own package is accepted directly. Any other package passes only when
        // PackageManager reports SIGNATURE_MATCH between the two, so differing signatures or a
        // package it does not know exclude it.
        return context.getPackageName().equals(packageName) || context.getPackageManager()
                .checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Encrypts the plain token once and writes that ciphertext into the /token table of every
     * matching provider, this app's own included, since isSameSigner accepts its package. A null
     * client_token throws before the try block, because length() is called on it. An exception
     * inside the loop ends the whole pass and is only logged, so providers later in the package
     * list keep their old value.
     */
    public static void updateSsoCenter(Context context, String client_token) {
        ContentValues values = new ContentValues();
        // Providers store this ciphertext; getClientToken turns it back into plain text with
        // TmEncrypt.decryptStr.
        String encryptedClientToken = TmEncrypt.encryptStr(client_token, client_token.length());
        values.put("token", encryptedClientToken);
        Log.d(LOG_TAG, "update with client_token");

        try {
            // Push the token to the SSO providers of every installed app signed as this one
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            for (PackageInfo info : packages) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo item : providers) {
                        // Unlike the two read paths, no authority is excluded here, so every
                        // provider ending in .provider.sso with the fixed substring receives the
                        // token.
                        if (item.authority != null && item.authority.contains("pelsavio") && item.authority.endsWith(".provider.sso")
                                && isSameSigner(context, info.packageName)) {
                            Uri Contents = Uri.parse("content://" + item.authority + "/token");
                            Log.e(LOG_TAG, "SSO is  existing:" + Contents.toString());
                            // The query only tells whether a row exists. A non-empty cursor leads
                            // to update, an empty one to insert, and a null cursor skips this
                            // provider.
                            Cursor c = context.getContentResolver().query(Contents, new String[]{"token"}, null, null, null);
                            if (c != null) {
                                if (c.moveToNext()) {
                                    int updateCount = context.getContentResolver().update(Contents, values, null, null);
                                    Log.d(LOG_TAG, "updating content provider:" + Contents + " update count:" + updateCount);
                                } else {
                                    Uri resultUri = context.getContentResolver().insert(Contents, values);
                                    Log.d(LOG_TAG, "insert content provider:" + Contents + " with uri:" + resultUri);
                                }
                                c.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "query or update SSO provider err" + e.getMessage());
        }
    }

    /**
     * Hands a new client token to every SSO provider, the same job as updateSsoCenter.
     */
    public static void inputTokenContentAllPorvider(Context context, String client_token) {
        updateSsoCenter(context, client_token);
    }

    /**
     * Reports whether a client token is available, checking the local provider first and then each
     * matching peer except authorities with the excluded substring. A peer hit is copied into the
     * local provider unchanged, still encrypted, before returning true. The local query sits
     * outside the try block, so exceptions from it are not caught here.
     */
    public static boolean isTokenExistSync(Context context) {
        Cursor cursor = context.getContentResolver().query(SsoTokenMetaData.CONTENT_URI,
                new String[]{"token"}, null, null, null);
        // String.valueOf turns a null column into the text "null", so the non-empty test alone
        // would pass for null; the trailing null check is what rejects that case.
        if (cursor.moveToNext() && !String.valueOf(cursor.getString(cursor.getColumnIndex("token"))).equals("")
                && cursor.getString(cursor.getColumnIndex("token")) != null) {
            cursor.close();
            return true;
        }
        cursor.close();
        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            for (PackageInfo info : packages) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo item : providers) {
                        if (item.authority != null && item.authority.contains("pelsavio") && item.authority.endsWith(".provider.sso") && !item.authority.contains("wifiprotection")
                                && isSameSigner(context, info.packageName)) {
                            Uri Contents = Uri.parse("content://" + item.authority + "/token");
                            Log.e("xxx", "yoyo, SSO is  existing:" + Contents.toString());
                            Cursor c = context.getContentResolver().query(Contents, new String[]{"token"}, null, null, null);
                            if (c != null) {
                                if (c.moveToNext()) {
                                    String client_token = c.getString(c.getColumnIndex("token"));
                                    if (!TextUtils.isEmpty(client_token)) {
                                        // Caching the peer value locally lets the next call return
                                        // at the local check.
                                        inputTokenContentLocalPorvider(context, client_token);
                                        c.close();
                                        return true;
                                    }
                                }
                                c.close();
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("SSO status error");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the given value unchanged into the local token column, updating when the query
     * returns a row and inserting otherwise. isTokenExistSync and getClientToken pass the value
     * exactly as a peer stored it, so the local row holds ciphertext.
     */
    public static void inputTokenContentLocalPorvider(Context context, String client_token) {
        Log.e("TMPWP", "inputTokenContentLocalPorvider");
        ContentValues values = new ContentValues();
        values.put("token", client_token);
        Cursor cursor = context.getContentResolver().query(SsoTokenMetaData.CONTENT_URI,
                new String[]{"token"}, null, null, null);
        Log.e("TMPWP", String.valueOf(cursor.getCount()));
        if (cursor.moveToNext()) {
            context.getContentResolver().update(SsoTokenMetaData.CONTENT_URI, values, null, null);
        } else {
            context.getContentResolver().insert(SsoTokenMetaData.CONTENT_URI, values);
        }
        cursor.close();
    }


    /**
     * Returns the decrypted client token, or an empty string when no provider holds one. It reads
     * the local row first, then peers in installed-package order, and stops at the first non-empty
     * value. A peer hit is copied, still encrypted, into the local provider before it is
     * decrypted. Errors in the peer scan are logged and the empty default is returned.
     */
    public static String getClientToken(Context context) {

        String encrytToken = "";
        String decrytToken = "";

        Cursor cursor = context.getContentResolver().query(SsoTokenMetaData.CONTENT_URI,
                new String[]{"token"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                encrytToken = cursor.getString(cursor.getColumnIndex("token"));
                Log.d(LOG_TAG, "check SSO selfToken");

                // An empty local value does not return; it falls through to the peer scan.
                if (!TextUtils.isEmpty(encrytToken)) {
                    cursor.close();

                    decrytToken = TmEncrypt.decryptStr(encrytToken);
                    Log.d(LOG_TAG, "get client token return");
                    return decrytToken;
                }
            }
            cursor.close();
        }

        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            for (PackageInfo info : packages) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo item : providers) {
                        if (item.authority != null && item.authority.contains("pelsavio") && item.authority.endsWith(".provider.sso") && !item.authority.contains("wifiprotection")
                                && isSameSigner(context, info.packageName)) {
                            Uri Contents = Uri.parse("content://" + item.authority + "/token");

                            Cursor c = context.getContentResolver().query(Contents, new String[]{"token"}, null, null, null);
                            if (c != null) {
                                if (c.moveToNext()) {
                                    encrytToken = c.getString(c.getColumnIndex("token"));
                                    Log.d(LOG_TAG, "check SSO from " + Contents.toString());

                                    if (encrytToken != null && !TextUtils.isEmpty(encrytToken)) {
                                        inputTokenContentLocalPorvider(context, encrytToken);
                                        decrytToken = TmEncrypt.decryptStr(encrytToken);
                                        Log.d(LOG_TAG, "get client token return");
                                        c.close();
                                        return decrytToken;
                                    }
                                }

                                c.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "SSO get error: " + e.getMessage());
            return decrytToken;
        }

        Log.d(LOG_TAG, "get client token return:");
        return decrytToken;
    }

    /**
     * Only the access token of the AppAuth state is stored, and a null state is ignored.
     */
    public static void updateLocalOIDCAuthState(final Context context, AuthState authState) {
        if (authState != null)
            updateLocalOIDCToken(context, authState.getAccessToken());
    }

    /**
     * No selection is passed, so every row at the URI is deleted. Returns true when at least one
     * row was removed.
     */
    public static boolean deleteOIDCToken(Context context, Uri uri) {
        int count = context.getContentResolver().delete(uri, null, null);
        Log.d(LOG_TAG, "deleteOIDCToken: " + uri + ", count: " + count);
        return count > 0;
    }

    /**
     * Saves the access token in the local oidcstate column, updating when a row exists and
     * inserting otherwise. An empty or null token leaves the provider untouched. The cursor is
     * opened before the emptiness check and closed on both paths.
     */
    public static void updateLocalOIDCToken(final Context context, String accessToken) {
        Cursor c = context.getContentResolver().query(SsoTokenMetaData.OIDC_URI, new String[]{"oidcstate"}, null, null, null);

        Log.d(LOG_TAG, String.valueOf(c.getCount()));
        if (!TextUtils.isEmpty(accessToken)) {
            ContentValues values = new ContentValues();
            values.put("oidcstate", accessToken);

            if (c.moveToNext()) {
                int count = context.getContentResolver().update(SsoTokenMetaData.OIDC_URI, values, null, null);
                Log.d(LOG_TAG, "(oidc state) updating local content provider, update count:" + count);
            } else {
                Uri resultUri = context.getContentResolver().insert(SsoTokenMetaData.OIDC_URI, values);
                Log.d(LOG_TAG, "(oidc state) insert local content provider, with uri:" + resultUri);
            }
        } else {
            Log.d(LOG_TAG, "token empty");
        }
        c.close();
    }

    public static String queryOIDCTokenFromLocal(Context context) {
        return queryOIDCTokenFromUri(context, SsoTokenMetaData.OIDC_URI);
    }

    /**
     * Reads the first row's oidcstate from any provider URI and returns null for every miss: a
     * null cursor, no rows, a missing column or an empty value. A missing column is first mapped
     * to "" and then to null. Only a token that is present is logged, and it is logged through
     * Utils.formatAccessToken.
     */
    public static String queryOIDCTokenFromUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"oidcstate"}, null, null, null);
        String accessToken = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int colIndex = cursor.getColumnIndex("oidcstate");
                if (colIndex > -1) {
                    accessToken = cursor.getString(colIndex);
                } else {
                    accessToken = "";
                }

                if (!TextUtils.isEmpty(accessToken)) {
                    Log.d(LOG_TAG, uri + " found token: " + Utils.formatAccessToken(context, accessToken));
                } else {
                    accessToken = null;
                }
            }

            cursor.close();
        }

        return accessToken;
    }

    /**
     * Collects unexpired OIDC access tokens from the /oidc path of every matching same-signer
     * provider, this app's own included, with no authority excluded. Each token is parsed as a
     * JWT. isExpired(600) allows 600 seconds of leeway, so a token whose expiry passed up to ten
     * minutes ago still counts. An exception, such as a malformed JWT, stops the scan and returns
     * what was gathered so far, as a list in no fixed order.
     */
    public static List<OIDCToken> getOIDCTokenList(Context context) {
        Set<OIDCToken> oidcTokens = new HashSet<>();
        
        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            for (PackageInfo info : packages) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo item : providers) {
                        if (item.authority != null && item.authority.contains("pelsavio") && item.authority.endsWith(".provider.sso")
                                && isSameSigner(context, info.packageName)) {
                            Log.d(LOG_TAG, "authority: " + item.authority);
                            Uri uri = Uri.parse("content://" + item.authority + "/oidc");
                            String accessToken = queryOIDCTokenFromUri(context, uri);

                            if (!TextUtils.isEmpty(accessToken)) {
                                JWT jwToken = new JWT(accessToken);
                                if (jwToken.isExpired(600)) {
                                    Log.d(LOG_TAG, "Token is expired at " + jwToken.getExpiresAt() + ", issued at: " + jwToken.getIssuedAt());
                                } else {
                                    // add returns false for a token that OIDCToken's equals and
                                    // hashCode treat as already present, so duplicates from
                                    // several providers collapse into one entry.
                                    if (oidcTokens.add(new OIDCToken(jwToken, uri))) {
                                        Log.d(LOG_TAG, "add to set");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "SSO get error: " + e);
        }

        Log.d(LOG_TAG, "getOIDCTokenList: " + oidcTokens.size());
        return new ArrayList<>(oidcTokens);
    }

    /**
     * Reads a SafetyNet JWT from one fixed authority built from the hard-coded package name and
     * wraps it with its source URI. Returns null when the cursor is null or empty, the column is
     * absent, the value is empty, or the query or parsing throws. Try-with-resources closes the
     * cursor on every path.
     */
    public static SafetyNetToken getSafetynetTokenFromTmmsProvider(Context context) {
        String packageName = "com.pelsavio.tmmspersonal.jp.googleplayversion";

        String safetynetToken = null;
        Uri uri = Uri.parse("content://" + packageName + ".provider.sso/safetynet");

        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"safetynet"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int colIndex = cursor.getColumnIndex("safetynet");
                if (colIndex != -1) {
                    safetynetToken = cursor.getString(colIndex);
                    if (!TextUtils.isEmpty(safetynetToken)) {
                        Log.d(LOG_TAG, "getSafetynetToken return");

                        JWT jwToken = new JWT(safetynetToken);
                        return new SafetyNetToken(jwToken, uri);
                    }
                } else {
                    Log.e(LOG_TAG, "Column 'safetynet' not found");
                }
            } else {
                Log.d(LOG_TAG, "Cursor is null or empty");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting safetynet token", e);
        }

        Log.d(LOG_TAG, "Safetynet token not found");
        return null;
    }
}
