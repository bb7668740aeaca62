/*
 * Keeps string values in a private SharedPreferences file through a lazily created, synchronized
 * singleton. getValue returns "" for a key never set, and setValue uses commit so the write
 * finishes before returning; getInstance must run first, because it assigns sSharedPref.
 */
package com.pelsavio.androidmup;

import android.content.Context;
import android.content.SharedPreferences;

public class ResponsePrefs {
    private static ResponsePrefs sInstance = null;
    private static SharedPreferences sSharedPref = null;
    protected synchronized static ResponsePrefs getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResponsePrefs(context);
        }
        return sInstance;
    }

    private ResponsePrefs(Context context) {
        sSharedPref = context.getSharedPreferences("responseValue",
                Context.MODE_PRIVATE);
    }

    protected synchronized void setValue(String key,
            String value) {
        sSharedPref.edit().putString(key, value).commit();
    }

    protected synchronized String getValue(String key) {
        return sSharedPref.getString(key, "");
    }

}
