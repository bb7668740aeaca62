/*
 * Hashes strings into lowercase hex and copies named JSON fields into string maps. hashEncrypt
 * digests the string's bytes with the given algorithm name, such as HASH_SPEC_MD5 or
 * HASH_SPEC_SHA256, and hex-encodes the digest through bytes2Hex. Both map fillers read every
 * field through getJSONString, so a missing field becomes an empty string instead of an exception.
 */
package com.pelsavio.androidmup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;
import com.pelsavio.vpn.utils.Log;

public class Utility {

    public static final String HASH_SPEC_MD5 = "MD5";
    public static final String HASH_SPEC_SHA256 = "SHA-256";

    // Hash Encrypt
    protected static String hashEncrypt(String src, String spec) {
        // Callers must check for null: a null input and an unsupported algorithm name both return
        // null.
        if (src == null) {
            Log.e("src is null");
            return null;
        }
        byte[] srcBytes = src.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance(spec);
            md.update(srcBytes);
            String encodeStr = bytes2Hex(md.digest());
            if (encodeStr == null || encodeStr.length() == 0) {
                Log.e("result is null");
            }
            return encodeStr;
        } catch (NoSuchAlgorithmException e) {
            Log.e("" + e);
            return null;
        }
    }

    /**
     * Masks each byte to 0–255 and pads one-digit values, so -1 becomes "ff" and 10 becomes "0a";
     * the result is twice the digest length, 32 characters for MD5 and 64 for SHA-256.
     */
    protected static String bytes2Hex(byte[] digest) {
        String hash = "";
        String stmp = "";
        for (int i = 0; i < digest.length; i++) {
            stmp = (Integer.toHexString(digest[i] & 0xFF));
            if (stmp.length() == 1) {
                hash += "0";
            }
            hash += stmp;
        }
        return hash;
    }

    /**
     * Any failure, such as a missing key, yields ""; on Android getString also turns a number into
     * its text, so 30 becomes "30".
     */
    protected static String getJSONString(JSONObject json, String key) {
        String value = "";
        try {
            value = json.getString(key);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Writes all fifteen keys into map every time, overwriting earlier values, whatever the JSON
     * holds.
     */
    protected static void handleResponseValue(HashMap<String, String> map, JSONObject json) {
        map.put(MupConsts.ACCOUNT, getJSONString(json, MupConsts.ACCOUNT));
        map.put(MupConsts.ACCOUNT_ID, getJSONString(json, MupConsts.ACCOUNT_ID));
        map.put(MupConsts.HASHED_PWD, getJSONString(json, MupConsts.HASHED_PWD));
        map.put(MupConsts.ACCOUNT_TYPE, getJSONString(json, MupConsts.ACCOUNT_TYPE));
        map.put(MupConsts.AUTH_KEY, getJSONString(json, MupConsts.AUTH_KEY));
        map.put(MupConsts.NEXT_RENEW_AUTHKEY,
                getJSONString(json, MupConsts.NEXT_RENEW_AUTHKEY));
        map.put(MupConsts.PROJECT_CODE, getJSONString(json, MupConsts.PROJECT_CODE));
        map.put(MupConsts.PACKAGE_KEY, getJSONString(json, MupConsts.PACKAGE_KEY));
        map.put(MupConsts.HIDDEN_SN, getJSONString(json, MupConsts.HIDDEN_SN));
        map.put(MupConsts.GUID, getJSONString(json, MupConsts.GUID));
        map.put(MupConsts.PID, getJSONString(json, MupConsts.PID));
        map.put(MupConsts.REMAIN_DAYS, getJSONString(json, MupConsts.REMAIN_DAYS));
        map.put(MupConsts.EXPIRE_DATE, getJSONString(json, MupConsts.EXPIRE_DATE));
        map.put(MupConsts.NEXT_GET_LICENSE,
                getJSONString(json, MupConsts.NEXT_GET_LICENSE));
        map.put(MupConsts.AUTO_RENEW,
                getJSONString(json, MupConsts.AUTO_RENEW));
    }

    /**
     * Fills only the five license keys, each of which handleResponseValue also writes.
     */
    protected static void handleLicenseInfo(HashMap<String, String> map, JSONObject json) {
        map.put(MupConsts.HIDDEN_SN, getJSONString(json, MupConsts.HIDDEN_SN));
        map.put(MupConsts.REMAIN_DAYS, getJSONString(json, MupConsts.REMAIN_DAYS));
        map.put(MupConsts.EXPIRE_DATE, getJSONString(json, MupConsts.EXPIRE_DATE));
        map.put(MupConsts.AUTO_RENEW, getJSONString(json, MupConsts.AUTO_RENEW));
        map.put(MupConsts.NEXT_GET_LICENSE,
                getJSONString(json, MupConsts.NEXT_GET_LICENSE));
    }
}
