/*
 * Checks whether the device sends its traffic through an HTTP proxy on the active network, or has
 * its Wi-Fi hotspot on; isProxyOrHotsportUsed is true when either holds. The proxy check reads the
 * active network's LinkProperties. The hotspot check calls WifiManager's hidden isWifiApEnabled by
 * reflection. Both give false instead of failing when a service, network or method is not there.
 */
package com.pelsavio.vpn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * While the VPN is up, it is stopped when a proxy or the Wi-Fi hotspot is in use.
 */
public class ProxyUtils {
    private static final String TAG = "ProxyUtils";

    public static boolean isProxyOrHotsportUsed(Context context) {
        // Short-circuits: the reflective hotspot check runs only when no proxy is found.
        return isProxyUsed(context) || isWifiAPEnable(context);
    }

    /**
     * Hotspot state; WifiManager has no public getter for it, so the hidden one is asked.
     */
    public static boolean isWifiAPEnable(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            // A missing method, a refused call or a null result, which fails on unboxing, all end
            // in the catch and give false.
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            Log.d(TAG, "isWifiAPEnable: " + e);
            return false;
        }
    }

    private static boolean isProxyUsed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        // With no active network, or no link properties for it, the answer is false.
        LinkProperties linkProperties = network == null ? null : cm.getLinkProperties(network);
        // A proxy whose host is empty counts as no proxy.
        boolean used = linkProperties != null && linkProperties.getHttpProxy() != null
                && !TextUtils.isEmpty(linkProperties.getHttpProxy().getHost());
        Log.d(TAG, "isProxyUsed: " + used);
        return used;
    }
}
