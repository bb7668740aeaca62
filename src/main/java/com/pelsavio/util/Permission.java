/*
 * Wraps runtime permission checks and requests, and reports the state of location access, location
 * providers and VPN consent. checkPermissionChange combines these checks. It reads the last states
 * stored in SharedFileControl, recomputes each current state and writes it back. It then raises
 * the permission-page flag when any state went from granted to not granted. Stored values are
 * overwritten on every call, so a downgrade is reported only by the first call that observes it.
 */
package com.pelsavio.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permission {

    /**
     * True only when checkSelfPermission reports PERMISSION_GRANTED; any other status gives false.
     */
    public static boolean check(Context context, String perm) {
        int status = ContextCompat.checkSelfPermission(context, perm);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each permission is recorded through SharedFileControl before the system dialog opens. The
     * user's answer arrives later in the activity's onRequestPermissionsResult with requestCode.
     */
    public static void request(Activity activity, String[] perm, int requestCode) {
        for (String permission : perm) {
            SharedFileControl.setAppliedPermission(permission);
        }
        ActivityCompat.requestPermissions(activity, perm, requestCode);
    }

    /**
     * Request code sent with the app-details settings screen, so onActivityResult can recognise
     * the return from it.
     */
    public static final int START_REQUEST_SYSTEM_SETTING = 100;
    public static void gotoAppSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, START_REQUEST_SYSTEM_SETTING);
        } catch (Exception exception) {
            Log.e("go to setting exception: android.settings.APPLICATION_DETAILS_SETTINGS", exception);
        }
    }

    // 0: not allowed, 1: only while using the app, 2: allowed all the time
    public static int checkAppLocationPermission(Context context) {
        int appLocationPermission = 0;
        // Coarse location is the gate: without it the result stays 0 and no other permission is
        // consulted.
        if (check(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            appLocationPermission = 2;
            // Above API 28 background location is a separate grant, so coarse alone drops to 1. At
            // API 28 and below, coarse alone already counts as 2.
            if (Build.VERSION.SDK_INT > 28) {
                if (check(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    appLocationPermission = 2;
                    Log.d("AppLocationPermission", "AppLocationPermission allow all time");
                } else {
                    appLocationPermission = 1;
                    Log.d("AppLocationPermission", "AppLocationPermission only using app");
                }

            }
        }
        return appLocationPermission;
    }

    public static boolean checkLocationServiceAndLocationPermission(Context context) {
        // The provider check runs first and short-circuits, so the permission check runs only when
        // a provider is on.
        return checkLocationServicePermission(context) && checkLocationAllowAllTheTimePermission(context);
    }

    public static boolean checkLocationServicePermission(Context context) {
        LocationManager manager;
        boolean isGPSEnabled;
        boolean isNetworkEnabled;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        // Either provider being on is enough; both must be off for false.
        return isGPSEnabled || isNetworkEnabled;
    }

    /**
     * Asks VpnService.prepare each time, so consent that was revoked or taken by another VPN app
     * is seen. prepare returning null means VPN consent is already held.
     */
    public static boolean checkVPNPermission(Context context) {
        boolean result = true;
        Intent VPNIntent = VpnService.prepare(context);
        if (VPNIntent != null) {
            result = false;
        } else {
            // Only the granted case is stored here; checkPermissionChange stores the denied case.
            SharedFileControl.setLastVPNPermission(true);
        }
        return result;
    }

    /**
     * Needs coarse location, plus background location above API 28, plus fine location above API
     * 30. Example on API 31: coarse and background granted but fine denied gives false.
     */
    public static boolean checkLocationAllowAllTheTimePermission(Context context) {
        boolean result = false;
        if (check(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Build.VERSION.SDK_INT > 28) {
                if (check(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    result = true;
                    Log.d("AppLocationPermission allow all time");
                } else {
                    Log.d("AppLocationPermission only using app");
                    return result;
                }
            } else {
                Log.d("AppLocationPermission allow all time");
                result = true;
            }
            // Reached only with result already true, because a missing background grant returns
            // early; fine location then decides the final value.
            if (Build.VERSION.SDK_INT > 30) {
                result = check(context, Manifest.permission.ACCESS_FINE_LOCATION);
                Log.d("precise location on: " + result);
            }
        } else {
            Log.d("appLocationPermission not allow");
        }
        return result;
    }

    //回傳需不需要開啟氣泡
    public static boolean checkPermissionChange(Context context, boolean vpnEnable) {
        // showNotification becomes true only on a downgrade from a stored state. allAuthOpen ends
        // true only if location access is all-the-time, a provider is on, and VPN consent is held
        // when vpnEnable is set. Each branch that sets showNotification also clears allAuthOpen,
        // so the two never both end true.
        boolean showNotification = false;
        boolean allAuthOpen;
        // Previous states are read before any of the setters below overwrite them.
        int lastAppLocationPermission = SharedFileControl.getLastAppLocationPermission();
        boolean lastLocationServicePermission = SharedFileControl.getLastLocationServicePermission();
        boolean lastVPNPermission = SharedFileControl.getLastVPNPermission();

        Log.d("Permission", "checkPermissionChange");

        if (check(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Build.VERSION.SDK_INT > 28) {
                if (!check(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // Only a drop from 2 counts; going from 0 to 1 updates the store without a
                    // notification. Example on API 30: stored 2 and background revoked gives
                    // stored 1 and a return of true.
                    if (lastAppLocationPermission == 2) {
                        showNotification = true;
                        Log.d("AppLocationPermission", "AppLocationPermission allowAllTime to allowOnlyUsingApp");
                    }
                    SharedFileControl.setLastAppLocationPermission(1);
                    Log.d("AppLocationPermission", "AppLocationPermission only using app");
                    allAuthOpen = false;
                } else {
                    SharedFileControl.setLastAppLocationPermission(2);
                    Log.d("AppLocationPermission", "AppLocationPermission allow all time");
                    allAuthOpen = true;
                }
            } else {
                SharedFileControl.setLastAppLocationPermission(2);
                allAuthOpen = true;
            }
        } else {
            // Any stored grant, 1 or 2, falling to no permission triggers the notification.
            if (lastAppLocationPermission != 0) {
                Log.d("AppLocationPermission", "AppLocationPermission Allow to not Allow");
                showNotification = true;
            }
            Log.d("AppLocationPermission", "appLocationPermission not allow");
            SharedFileControl.setLastAppLocationPermission(0);
            allAuthOpen = false;
        }


        // This block can only clear allAuthOpen, never set it, so the location result above
        // carries through when a provider is on.
        if (checkLocationServicePermission(context)) {

            SharedFileControl.setLastLocationServicePermission(true);
            Log.d("LocationServicePermission", "LocationServicePermission allow");
        } else {
            if (lastLocationServicePermission) {
                showNotification = true;
                Log.d("LocationServicePermission", "allow to not allow");
            }
            Log.d("LocationServicePermission", "LocationServicePermission not allow");
            SharedFileControl.setLastLocationServicePermission(false);
            allAuthOpen = false;
        }

        // When vpnEnable is false, VPN consent is neither checked nor stored and does not affect
        // allAuthOpen.
        if (vpnEnable) {
            if (checkVPNPermission(context)) {
                Log.d("vpnPermission", "vpnPermission allow");
                SharedFileControl.setLastVPNPermission(true);
            } else {
                if (lastVPNPermission) {
                    showNotification = true;
                    Log.d("vpnPermission", "vpnPermission allow to not allow");
                }
                Log.d("vpnPermission", "vpnPermission not allow");
                SharedFileControl.setLastVPNPermission(false);
                allAuthOpen = false;
            }
        }

        // The flag is only raised here; it is cleared only in the all-granted branch below.
        if (showNotification) {
            Log.d("Permission", "setNeedShowPermissionPage");
            SharedFileControl.setNeedShowPermissionPage(true);
        }

        //全部權限都打開
        if (allAuthOpen) {
            Log.d("Permission", " allPermissionOpen setNeedShowPermissionPage false");
            SharedFileControl.setNeedShowPermissionPage(false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(785);
        }

        return showNotification;
    }

}
