package com.pelsavio.tmmssuite.encrypt;

import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;

import javax.crypto.BadPaddingException;

/**
 * Reads the "p" parameter of the easy-activation link made by the activation-key portal:
 * AesEncryption under the portal key below, carried as URL-safe Base64 ('-' and '_' for '+' and
 * '/'). Login reads the plain text as two '&' fields with 13- and 8-character key prefixes,
 * e.g. "access_token=<token>&account=<email>".
 */
public class TMMSAesEncryption {
    private static final String LOG_TAG = LogInformation.makeLogTag(TMMSAesEncryption.class);
    private static final String AK_PORTAL_KEY = "com.pelsavio.akportal";

    /**
     * Returns null when the data is not from the portal.
     */
    public static String decryptForAkPortal(String data) {
        if (data == null) {
            return null;
        }
        try {
            return AesEncryption.decrypt(AK_PORTAL_KEY, data.replace('-', '+').replace('_', '/'));
        } catch (BadPaddingException e) {
            Log.e(LOG_TAG, "decryptForAkPortal failed");
            return null;
        }
    }
}
