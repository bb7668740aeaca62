/*
 * Reports the device's current Wi-Fi link from Android's connectivity and Wi-Fi services.
 * getCurrenetWiFi checks that the active network is connected Wi-Fi, reads the SSID and BSSID, and
 * passes the BSSID to getWiFiAuthType, which finds that access point in the last scan results and
 * turns its capabilities string into an integer code. isWiFiConnected applies the same
 * active-network test on its own.
 */
package com.pelsavio.vpn.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelsavio.vpn.cloud.utils.SSIDManager;

import java.util.List;

public class WiFiHelper {
    private static final String TAG = "WiFiHelper";

    /**
     * Returns null when there is no active network or it is not connected Wi-Fi, and an object
     * with unset fields when the connection info is null or its SSID is empty.
     */
    public static SSIDManager.WiFiInfoObject getCurrenetWiFi(Context context){

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        SSIDManager.WiFiInfoObject wifiInfoObject = null;
        if (activeNetwork != null) { // connected to the internet TYPE_WIFI
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()){
                wifiInfoObject = new SSIDManager.WiFiInfoObject();
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();

                if(info != null && !TextUtils.isEmpty(info.getSSID())){
                    wifiInfoObject.ssid = info.getSSID();
                    wifiInfoObject.bssid = info.getBSSID();
                    // Without location permission or a matching scan result, this stays at the
                    // default code 49.
                    wifiInfoObject.authType = getWiFiAuthType(wifiInfoObject.bssid, context);
                }
            }
        }
        return wifiInfoObject;
    }

    public static boolean isWiFiConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean result = false;
        if (activeNetwork != null) { // connected to the internet TYPE_WIFI
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()){
                result = true;
            }
        }

        Log.d(TAG, "isWiFiConnected:" + result);
        return result;
    }

    /**
     * A null bssid never equals a scan result's BSSID, so it always yields the default.
     */
    public static int getWiFiAuthType(String bssid, Context context){
        // default when there is no permission or no matching scan result
        int authType = 49;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wm.getScanResults();
            if (results != null) {
                // The loop does not stop at a match, so if the BSSID appears more than once, the
                // last matching entry decides the code.
                for (ScanResult scanResult : results) {
                    if (scanResult.BSSID.equals(bssid)) {
                        // Uppercasing makes the substring checks below case-insensitive.
                        String capabilities = scanResult.capabilities.toUpperCase();
                        Log.d(TAG, scanResult.SSID + ": " + capabilities);
                        // The order of these checks decides the code when several markers appear:
                        // WEP beats all others; a string with both WPA- and WPA2, such as
                        // [WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS], gives 56; one with WPA2 and WPA3 but
                        // no WPA- gives 53, because WPA2 is tested before WPA3.
                        if (capabilities.contains("WEP")) {
                            authType = 51;
                            Log.d(TAG, "Wifi WEP");
                        } else if (capabilities.contains("WPA-")) {
                            if (capabilities.contains("WPA2")) {
                                authType = 56;
                                Log.d(TAG, "Wifi WPA-WPA2");
                            }else{
                                authType = 52;
                                Log.d(TAG, "Wifi WPA");
                            }
                        } else if (capabilities.contains("WPA2")) {
                            Log.d(TAG, "Wifi WPA2");
                            authType = 53;
                        } else if (capabilities.contains("WPA3") || capabilities.contains("RSN-SAE-CCMP")) {
                            Log.d(TAG, "Wifi WPA3");
                            authType = 55;
                        } else if (capabilities.contains("EAP")) {
                            Log.d(TAG, "Wifi EAP");
                            authType = 54;
                        } else {
                            Log.d(TAG, "Wifi NO PWD");
                            authType = 50;
                        }
                    }
                }

            }
        }
        Log.d(TAG, "getAuthType bssid: " + bssid + " authType: " + authType);
        return authType;
    }
}
