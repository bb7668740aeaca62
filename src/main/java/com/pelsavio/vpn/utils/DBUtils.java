package com.pelsavio.vpn.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps the product enable flag in the database as a digest of the package name and the flag, so
 * the column does not show the flag in plain form. The same key must be given to read it back.
 */
public class DBUtils {
    private static final String TAG = "DBUtils";
    private final String salt;

    public DBUtils(Context context) {
        this.salt = context.getPackageName();
    }

    public String getEncryptStatusString(String key, boolean enabled) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + ":" + key + ":" + enabled).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
            return String.valueOf(enabled);
        }
    }

    /**
     * True only when the stored value is the one written for this key with the flag on.
     */
    public boolean getDecryptStatusString(String key, String stored) {
        return stored != null && stored.equals(getEncryptStatusString(key, true));
    }
}
