package com.pelsavio.vpn.dryamato.helper;

import android.accounts.Account;
import android.content.Context;

import com.pelsavio.util.GoogleAcountOperation;
import com.pelsavio.vpn.utils.Log;

/**
 * The device account's e-mail address, sent as the account id when a profile has none.
 */
public class DeviceEmailFetcher {
    private static final String TAG = "DeviceEmailFetcher";

    /**
     * The first Google account name, or "" when there is none or it cannot be read.
     */
    public static String getEmail(Context context) {
        try {
            Account[] accounts = GoogleAcountOperation.getGoogleAcount(context);
            if (accounts != null && accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getEmail: " + e.getMessage());
        }
        return "";
    }
}
