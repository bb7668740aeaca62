package com.pelsavio.util;

import android.util.Base64DataException;

/**
 * String-based Base64 used for request fields, HMAC signatures and PMAC message payloads.
 * Encoded text has no line breaks, so it can go into a header or a JSON value as it is.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Text that is not valid Base64 raises Base64DataException, the checked error the callers
     * catch.
     */
    public static byte[] decode(String data) throws Base64DataException {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DataException(e.getMessage());
        }
    }
}
