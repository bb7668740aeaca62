package com.pelsavio.tmmssuite.encrypt;

import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;

import javax.crypto.BadPaddingException;

/**
 * Encoding of the values the app writes to the SSO and protection providers (client token,
 * ProtectionEnable flag): AesEncryption under the key below. decryptStr only reads values made by
 * encryptStr; anything else gives "".
 */
public class TmEncrypt {
    private static final String LOG_TAG = LogInformation.makeLogTag(TmEncrypt.class);
    private static final String KEY = "com.pelsavio.provider.sso";

    /**
     * Encodes the first length characters of plain (callers pass plain.length()).
     */
    public static String encryptStr(String plain, int length) {
        if (plain == null) {
            return null;
        }
        return AesEncryption.encrypt(KEY, plain.substring(0, Math.min(length, plain.length())));
    }

    public static String decryptStr(String encrypted) {
        try {
            String plain = AesEncryption.decrypt(KEY, encrypted);
            return plain == null ? "" : plain;
        } catch (BadPaddingException e) {
            Log.e(LOG_TAG, "decryptStr: not a value of ours");
            return "";
        }
    }
}
