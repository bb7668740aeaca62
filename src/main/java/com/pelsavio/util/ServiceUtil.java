package com.pelsavio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelsavio.wifiprotection.us.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Values and helpers shared by the network jobs.
 */
public class ServiceUtil {
    private static final String TAG = LogInformation.makeLogTag(ServiceUtil.class);

    private static final String EXECUTE_TIMES_PREF = "REQUEST_EXECUTE_TIMES";

    /**
     * Account of the device-trial sign-in, set when that sign-in succeeds.
     */
    public static String account = "";
    /**
     * Omega session: the access token and the secret that, with the request id, keys the HMAC of
     * every Omega request. Set from the access-token response.
     */
    public static String access_token = "";
    public static String token_secret_key = "";

    /**
     * Counts the executed requests of each job action, e.g. "com.pelsavio.start.VersionControl".
     */
    public static void markRequestExecuteTimes(Context context, String startAction) {
        if (startAction == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(EXECUTE_TIMES_PREF, Context.MODE_PRIVATE);
        int times = prefs.getInt(startAction, 0) + 1;
        prefs.edit().putInt(startAction, times).apply();
        Log.d(TAG, "markRequestExecuteTimes " + startAction + ": " + times);
    }

    /**
     * The account of a sign-in without a user account: the device uid and the product id, so the
     * same device always gets the same account, e.g. "3f2a...-c1d0.<pid>".
     */
    public static String genFakeAccount(String uid, String pid) {
        return uid + "." + pid;
    }

    /**
     * The password that goes with genFakeAccount: the SHA-256 of the uid in hex.
     */
    public static String genFakePassword(String uid) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HashUtil.bytes2Hex(digest.digest(uid.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The version-control query for this build: the base URL in R.string.service_vc_server,
     * then /pid/region, then the app version and the revision (the caller passes the Android
     * release) as parameters, e.g. ".../vc/<pid>/JP?version=6.0.1419&revision=14".
     */
    public static String genVersionControlURL(Context context, String pid, String region,
                                              String version, String revision) {
        return Uri.parse(context.getString(R.string.service_vc_server)).buildUpon()
                .appendPath(pid)
                .appendPath(region)
                .appendQueryParameter("version", version)
                .appendQueryParameter("revision", revision)
                .build()
                .toString();
    }
}
