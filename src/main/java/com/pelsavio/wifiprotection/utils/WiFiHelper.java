/*
 * Works out whether the device is on Wi‑Fi or cellular and, for Wi‑Fi, assigns a numeric
 * authentication-type code to the current access point. getCurrentWiFi reads the active network
 * and calls getWiFiAuthType with the connected BSSID. getWiFiAuthType picks one of three sources
 * by platform level: the live connection's security type on API 31 and later, the saved network
 * marked current on API 23, or the matching scan result's capabilities string otherwise. Each path
 * yields one of the fixed codes 49 to 56, with 49 returned when nothing could be determined.
 */
package com.pelsavio.wifiprotection.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelsavio.util.Log;
import com.pelsavio.vpn.cloud.utils.SSIDManager;

import java.util.Iterator;
import java.util.List;

public class WiFiHelper {
    private static final String TAG = "WiFiHelper";

    /**
     * Returns null when there is no active network, or when the active network is Wi‑Fi but not
     * connected. A connected Wi‑Fi with no readable SSID still returns an object, but its ssid,
     * bssid and authType keep the defaults set by SSIDManager.WiFiInfoObject.
     */
    public static SSIDManager.WiFiInfoObject getCurrentWiFi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission")
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            if (info.isConnected()) {
                SSIDManager.WiFiInfoObject soj = new SSIDManager.WiFiInfoObject();
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Fields are filled only when an SSID is present, so getWiFiAuthType is never
                // asked about a missing BSSID from this call site.
                if (null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                    soj.ssid = wifiInfo.getSSID();
                    soj.bssid = wifiInfo.getBSSID();
                    soj.authType = getWiFiAuthType(soj.bssid, context);
                }
                return soj;
            }
        } else if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
            // Cellular gets fixed labels and authType -1, a value getWiFiAuthType never produces,
            // so callers can tell it apart from every Wi‑Fi result.
            SSIDManager.WiFiInfoObject soj = new SSIDManager.WiFiInfoObject();
            soj.bssid = "Mobile";
            soj.ssid = "Cellular Connection";
            soj.authType = -1;
            return soj;
        }
        return null;
    }

    /**
     * Despite the name, this also returns true for a connected mobile network; any other
     * transport, or no active network, gives false.
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission")
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean result = false;
        if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_MOBILE)
                && info.isConnected()) {
            result = true;
        }
        Log.d(TAG, "isWiFiConnected:" + result);
        return result;
    }

    /**
     * The bssid argument is used only to match scan results and for logging; the API 31 and API 23
     * paths read the current connection instead. Without ACCESS_COARSE_LOCATION no lookup happens
     * and 49 is returned.
     */
    public static int getWiFiAuthType(String bssid, Context context) {
        int authType = 49;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    try {
                        // Use getCurrentSecurityType() for accurate security type
                        int securityType = wifiInfo.getCurrentSecurityType();
                        // On API 31 and later, a non-null connection info ends the method here,
                        // even when the conversion falls to its default. Only a null connection
                        // info drops through to the scan-result path below.
                        authType = getAuthTypeFromSecurityType(securityType);

                        Log.d(TAG, "getAuthType bssid:" + bssid + " authType:" + authType);
                        return authType;
                    } catch (Exception e) {
                        // Fallback if the API call fails
                        Log.e(TAG, "Error using getCurrentSecurityType() API: " + e.getMessage());
                        // Fall back to NSYN type for safety
                        return authType;
                    }
                }
            }

            // For older Android versions or if no connection info is available
            List<ScanResult> sl;

            // Scan results are fetched on every version, but they are consulted only when the
            // platform is not API 23.
            sl = wifiManager.getScanResults();
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                WifiConfiguration wificonfig;
                WifiInfo info;

                info = wifiManager.getConnectionInfo();
                if (info != null) {
                    // Look for the network that is currently connected
                    Iterator<WifiConfiguration> objIter;
                    WifiConfiguration tmpconf = null;
                    // The saved-network list is scanned for the first entry whose status is
                    // CURRENT. If none matches, tmpconf stays null and authType remains 49.
                    if (wifiManager.getConfiguredNetworks() != null) {
                        objIter = wifiManager.getConfiguredNetworks().iterator();
                        while ( objIter.hasNext() ) {
                            wificonfig = objIter.next();
                            if ( wificonfig.status == WifiConfiguration.Status.CURRENT ) {
                                tmpconf = wificonfig;
                                break;
                            }
                        }
                    }
                    wificonfig = tmpconf;
                    if ( null != wificonfig ) {
                        String[] wepKeys = wificonfig.wepKeys;
                        String psk = wificonfig.preSharedKey;
                        WifiEnterpriseConfig mWifiEnterpriseConfig = wificonfig.enterpriseConfig;
                        // Order of tests matters: a WEP key in slot 0 wins over a pre-shared key,
                        // which wins over an enterprise password. A network with none of these is
                        // treated as open (50). An enterprise password that is only whitespace
                        // counts as no password.
                        Log.d(TAG, "allowAuthAlgorithm:" + wificonfig.allowedAuthAlgorithms);
                        // wep key
                        if (wepKeys.length > 0 && wepKeys[0] != null) {
                            Log.d(TAG, "WEP");
                            authType = 51;
                        }
                        // wpa key
                        else if ((psk != null)) {
                            Log.d(TAG, "WPA");
                            authType = 52;
                        }
                        // eap
                        else if (null != mWifiEnterpriseConfig && null != mWifiEnterpriseConfig.getPassword() && !mWifiEnterpriseConfig.getPassword().trim().equals("")) {
                            Log.d(TAG, "EAP");
                            authType = 54;
                        }
                        // nopass
                        else {
                            Log.d(TAG, "NO PASSWORD");
                            authType = 50;
                        }
                    }
                }
            }
            else if ( null != sl ) {
                // The loop does not break on a match, so if several scan results share the BSSID,
                // the last one decides the code.
                for ( ScanResult scanResult : sl ) {
                    if ( TextUtils.equals(scanResult.BSSID, bssid) ) {
                        String auth = scanResult.capabilities;

                        // Capability tests run from most to least specific, and their order
                        // decides the outcome. WPA3 is recognised by any of its markers, so a
                        // mixed string such as "[WPA2-PSK+SAE-CCMP]" becomes 55 because it
                        // contains "SAE". EAP is reached only when no WPA text is present, so
                        // "[WPA2-EAP-CCMP]" yields 53, not 54.
                        if (auth.toUpperCase().contains("WEP")) {
                            Log.d(TAG, "Wifi WEP");
                            authType = 51;
                        } else if (auth.toUpperCase().contains("WPA3") ||
                                auth.toUpperCase().contains("RSN-SAE-CCMP") ||
                                auth.toUpperCase().contains("SAE") ||
                                auth.toUpperCase().contains("MFPR")) {
                            Log.d(TAG, "Wifi WPA3");
                            authType = 55;
                        } else if (auth.toUpperCase().contains("WPA2")) {
                            // A WPA2 string that also has a plain "WPA-" block is treated as mixed
                            // mode. For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives 56.
                            // "WPA2-PSK" alone gives 53, because "WPA2-" does not contain "WPA-".
                            if(auth.toUpperCase().contains("WPA-")){
                                Log.d(TAG, "Wifi WPA-WPA2");
                                authType = 56;
                            } else {
                                Log.d(TAG, "Wifi WAP2");
                                authType = 53;
                            }
                        } else if (auth.toUpperCase().contains("WPA")) {
                            Log.d(TAG, "Wifi WAP");
                            authType = 52;
                        } else if (auth.toUpperCase().contains("EAP")) {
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
        Log.d(TAG, "getAuthType bssid:" + bssid + " authType:" + authType);
        return authType;
    }

    // Security type constants
    private static final int SECURITY_TYPE_OPEN = 0;
    /**
     * These values are matched against the integer returned by WifiInfo.getCurrentSecurityType()
     * in getAuthTypeFromSecurityType.
     */
    private static final int SECURITY_TYPE_WEP = 1;
    private static final int SECURITY_TYPE_PSK = 2;
    private static final int SECURITY_TYPE_EAP = 3;
    private static final int SECURITY_TYPE_SAE = 4;
    private static final int SECURITY_TYPE_WPA3_ENTERPRISE_192_BIT = 5;
    private static final int SECURITY_TYPE_WPA3_ENTERPRISE = 9;
    private static final int SECURITY_TYPE_OWE = 6;
    private static final int SECURITY_TYPE_WAPI_PSK = 7;
    private static final int SECURITY_TYPE_WAPI_CERT = 8;


    /**
     * Convert security type to authentication type constants
     */
    private static int getAuthTypeFromSecurityType(int securityType) {
        // Several security types share a code: both WPA3-Enterprise variants, SAE and OWE all map
        // to 55. Both WAPI types and any value not listed map to 49, the same code used when the
        // lookup fails.
        int authType;

        switch (securityType) {
            case SECURITY_TYPE_OPEN:
                // 1. OPEN (No security)
                Log.d(TAG, "WiFi Open");
                authType = 50;
                break;

            case SECURITY_TYPE_WEP:
                // 2. WEP
                Log.d(TAG, "WiFi WEP");
                authType = 51;
                break;

            case SECURITY_TYPE_PSK:
                // 3. WPA/WPA2-Personal (PSK)
                Log.d(TAG, "WiFi WPA/WPA2-Personal (PSK)");
                // PSK maps to 56, the same code the scan-result path uses for mixed WPA/WPA2. This
                // API cannot tell WPA from WPA2 here.
                authType = 56;
                break;

            case SECURITY_TYPE_EAP:
                // 4. WPA/WPA2-Enterprise (EAP)
                Log.d(TAG, "WiFi WPA/WPA2-Enterprise (EAP)");
                authType = 54;
                break;

            case SECURITY_TYPE_SAE:
                // 6. WPA3-Personal (SAE)
                Log.d(TAG, "WiFi WPA3-Personal (SAE)");
                authType = 55;
                break;

            case SECURITY_TYPE_WPA3_ENTERPRISE_192_BIT:
            case SECURITY_TYPE_WPA3_ENTERPRISE:
                // 5. WPA3-Enterprise
                Log.d(TAG, "WiFi WPA3-Enterprise");
                authType = 55;
                break;

            case SECURITY_TYPE_OWE:
                // 7. Enhanced Open (OWE)
                Log.d(TAG, "WiFi Enhanced Open (OWE)");
                authType = 55;
                break;

            case SECURITY_TYPE_WAPI_PSK:
            case SECURITY_TYPE_WAPI_CERT:
                // 8. WAPI
                Log.d(TAG, "WiFi WAPI (China standard)");
                authType = 49;
                break;

            default:
                // For unknown security types, default to NSYN for safety
                Log.w(TAG, "Unknown security type: " + securityType);
                authType = 49;
                break;
        }

        return authType;
    }
}
