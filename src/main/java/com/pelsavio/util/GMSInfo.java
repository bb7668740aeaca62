package com.pelsavio.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play and Google Play services availability.
 */
public class GMSInfo {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * True when the Play Store app is installed.
     */
    public static boolean isGooglePlayExists(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when Google Play services are installed, enabled and up to date.
     */
    public static boolean isGMSSupport(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }
}
