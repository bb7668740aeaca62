package com.pelsavio.vpn.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.pelsavio.tmmssuite.gpblocker.PlugTmmsJni;
import com.pelsavio.util.Permission;

/**
 * Permission helpers of the VPN module.
 */
public class PermissionUtils {

    /**
     * The storage permission that the yamato folder needs. From SDK 29 on it cannot be granted (the
     * manifest asks for it up to 28 only), so the check passes there.
     */
    public static boolean isGrantedVpnRelatedPermissions(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True when the permission is granted.
     */
    public static boolean checkPermission(Context context, String permission) {
        return Permission.check(context, permission);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Null unless exactly one service answers the implicit intent.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        return PlugTmmsJni.createExplicitFromImplicitIntent(context, implicitIntent);
    }
}
