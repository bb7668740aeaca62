package com.pelsavio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device identifiers. Each is a random UUID made on first use and kept in its own preferences
 * file, so it stays the same for the life of the install and survives the account and licence
 * resets that clear NETWORK_PREF.
 */
public class GUIDGenerate {
    private static final String PREF_NAME = "GUID_PREF";
    private static final String KEY_GUID = "GUID";
    private static final String KEY_MODULE_UUID = "MODULE_UUID";

    /**
     * The device GUID (36 characters), used as the uid in requests and as the seat's device id.
     */
    public static String guidGenerate(Context context) {
        return getOrCreate(context, KEY_GUID);
    }

    /**
     * The UUID of this app module in telemetry. Independent of the device GUID.
     */
    public static String moduleUUID(Context context) {
        return getOrCreate(context, KEY_MODULE_UUID);
    }

    private static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
