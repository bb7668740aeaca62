/*
 * Detects Google accounts on the device through AccountManager, and always answers false to
 * whether one is needed for GCM.
 */
package com.pelsavio.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.pelsavio.service.ServiceConfig;

public class GoogleAcountOperation {
    public static final String TAG = ServiceConfig.makeLogTag(GoogleAcountOperation.class);

    /**
     * Queries with the application context and performs no GET_ACCOUNTS check, unlike
     * checkGoogleAccount. It returns whatever AccountManager gives.
     */
    public static Account[] getGoogleAcount(Context context) {
        return AccountManager.get(context.getApplicationContext()).getAccountsByType("com.google");
    }

    /**
     * Returns true only when GET_ACCOUNTS is granted and at least one com.google account exists. A
     * missing permission and no accounts both give false, and both are logged.
     */
    public static boolean checkGoogleAccount(Context context) {
        boolean anyAccount = false;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] googleAccounts = accountManager.getAccountsByType("com.google");
            if (googleAccounts != null && googleAccounts.length >= 1) {
                anyAccount = true;
            }
        }
        if (!anyAccount)
            Log.d(TAG, "no goolge account");

        return anyAccount;
    }

    /**
     * Returns false for every context and never reads the argument.
     */
    public static boolean isGoogleAccountNeededForGCM(Context context)
    {
        return false;
    }
}
