/*
 * Wraps the platform Wi-Fi and connectivity services in static methods that report the active
 * network kind, list scanned access points, and add and join networks secured with EAP, WPA, WEP
 * or nothing. init must run first because it stores the context and both system services in static
 * fields that the other methods read, and it caches the first network type. getWifiScanResults
 * turns scan results into YamatoScanResult wrappers and marks with status 1 the access point whose
 * BSSID matches the current connection; getCurrentWifi then looks for that mark. To detect the
 * network kind, getCurrentNetworkType also calls isConnectToOpenWifi, which finds the current
 * BSSID in the scan results and reads its security capabilities.
 */
package com.pelsavio.vpn.dryamato.wifimanager;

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

import androidx.core.content.ContextCompat;

import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class YamatoWifiManager {
    private static final String TAG = "YamatoWifiManager";

    /**
     * Holds the last value computed by getCurrentNetworkType(true). It stays 0 until the first
     * checked call, which init makes when both services are available.
     */
    private static int currentNetworkType;

    /**
     * These three fields must be set by init before any other method runs, since most methods use
     * them without a null check.
     */
    private static Context ctx;
    private static WifiManager wm;
    private static ConnectivityManager cm;

    public static void init(Context context) {
        ctx = context;
        wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either early return skips caching the network type, so currentNetworkType keeps its
        // earlier value.
        if (wm == null) {
            Log.e(TAG, "[init] wm == null");
            return;
        }
        if (cm == null) {
            Log.e(TAG, "[init] cm == null");
            return;
        }

        // Primes the cached network type, so getCurrentNetworkType(false) has a value right after
        // init.
        getCurrentNetworkType(true);
    }

    public static boolean isWifiEnable() {
        return wm.isWifiEnabled();
    }

    public static void setWifiEnable(boolean enabled) {
        wm.setWifiEnabled(enabled);
    }

    public static YamatoScanResult getCurrentWifi() {
        if (!isWifiEnable()) {
            // wifi is disabled
            return null;
        }
        // Without coarse location permission the scan list is never read, and the method returns
        // null even when the device is connected.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ArrayList<YamatoScanResult> yamatoScanResultList = new ArrayList<>();
            getWifiScanResults(yamatoScanResultList);

            if (!yamatoScanResultList.isEmpty()) {
                // Returns the first entry flagged as connected; getWifiScanResults sets that flag
                // on the entry whose BSSID equals the current connection's BSSID.
                for (YamatoScanResult scanResult : yamatoScanResultList) {
                    // 1: connected
                    if (scanResult.getConnectionStatus() == 1) {
                        return scanResult;
                    }
                }
            }
        }
        return null;
    }

    public static String getCurrentWifiSsid() {
        YamatoScanResult currentWifi = getCurrentWifi();
        if (currentWifi != null) {
            // The SSID comes straight from the scan result, without the quotes that
            // WifiConfiguration adds.
            return currentWifi.getScanResult().SSID;
        }
        return null;
    }

    /**
     * With doChecking false the cached result is returned and ConnectivityManager is not queried;
     * with true the value is recomputed, stored and returned. Example: a connected TYPE_WIFI
     * network whose scan entry shows "[ESS]" gives 3, while one showing "[WPA2-PSK-CCMP][ESS]"
     * gives 2.
     */
    public static int getCurrentNetworkType(boolean doChecking) {
        if (doChecking) {
            // 0: unknown, 1: no network, 2: wifi, 3: open wifi, 4: mobile
            int result = 1;
            NetworkInfo _info = cm.getActiveNetworkInfo();
            if (_info == null) {
                Log.w(TAG, "[getCurrentNetworkType] network status :  network info == null");
            } else if (_info.isConnected()) {
                Log.d(TAG, "[getCurrentNetworkType] network status :  isConnected() == true");
                int type = _info.getType();

                if (type == ConnectivityManager.TYPE_WIFI) {
                    result = isConnectToOpenWifi() ? 3 : 2;
                } else if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN
                        || type == ConnectivityManager.TYPE_MOBILE_HIPRI || type == ConnectivityManager.TYPE_MOBILE_MMS
                        || type == ConnectivityManager.TYPE_MOBILE_SUPL || type == ConnectivityManager.TYPE_WIMAX) {
                    Log.d(TAG, "[getCurrentNetworkType] network status :  network type = MOBILE");
                    result = 4;
                } else {
                    // Other transport types, such as ethernet or Bluetooth, are still checked
                    // against the Wi-Fi connection info: an open result gives 3, otherwise 0.
                    Log.d(TAG, "[getCurrentNetworkType " + type + "] network status :  " +
                            "network type = unknown");
                    // Mobile may connect to open wifi
                    if (!isConnectToOpenWifi()) {
                        Log.d(TAG, "network_type:" + type);
                        result = 0;
                    } else {
                        Log.d(TAG, "VPN Open WIFI");
                        result = 3;
                    }
                }
            } else {
                Log.d(TAG, "[getCurrentNetworkType = NETWORK_TYPE_NO_NETWORK] network status :" +
                        "  isConnected() = false");
            }

            currentNetworkType = result;
        }
        Log.d(TAG, "[getCurrentNetworkType] return: " + currentNetworkType);
        return currentNetworkType;
    }

    /**
     * Returns true only when the current BSSID is found in the latest scan results and its
     * capabilities contain WEP or lack WPA. A missing service, connection info, BSSID, permission,
     * scan list or match gives false.
     */
    public static boolean isConnectToOpenWifi() {
        Log.d(TAG, "[getCurrentNetworkType] network status :  network type = WIFI");
        if (wm == null) {
            Log.w(TAG, "[getCurrentNetworkType] wm == null");
        } else {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo == null) {
                Log.w(TAG, "[getCurrentNetworkType] wifiInfo == null");
            } else {
                String currentBSSID = wifiInfo.getBSSID();
                if (currentBSSID == null) {
                    Log.w(TAG, "[getCurrentNetworkType] currentBSSID == null");
                } else {
                    Log.d(TAG, "[getCurrentNetworkType] current wifi BSSID : " + currentBSSID);
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat.
                            checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Reads the results of the last scan without starting a new one, so the
                        // list may not yet hold the current access point.
                        List<ScanResult> networkList = wm.getScanResults();
                        if (networkList == null) {
                            Log.w(TAG, "[getCurrentNetworkType] networkList == null");
                        } else {
                            for (ScanResult ap : networkList) {
                                if (ap.BSSID.equals(wifiInfo.getBSSID())) {
                                    String capabilities = ap.capabilities;
                                    Log.d(TAG, "[getCurrentNetworkType] current wifi SSID: "
                                            + ap.SSID + ", BSSID: " + ap.BSSID
                                            + ", capabilities : " + capabilities);
                                    // WEP is tested before WPA and also returns true here. For
                                    // example, "[WEP][ESS]" returns true, while
                                    // "[WPA2-PSK-CCMP][ESS]" breaks out of the loop and ends in
                                    // false.
                                    if (capabilities.toUpperCase().contains("WEP")) {
                                        return true;
                                    } else if (capabilities.toUpperCase().contains("WPA") ||
                                            capabilities.toUpperCase().contains("WPA2")) {
                                        break;
                                    } else {
                                        // Mobile may connect to open wifi
                                        return true;
                                    }
                                }
                            }
                            Log.w(TAG, "[getCurrentNetworkType] can't find current wifi by BSSID from scan results");
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean startScan() {
        Log.d(TAG, "[startScan] start startScan()");
        // Only requests a scan and returns whether the request was accepted; the results come
        // later and are read through getWifiScanResults.
        return wm.startScan();
    }

    /**
     * Fills the caller's list in place. The list is cleared only when scan results are non-empty,
     * so with no permission or no results it keeps its previous contents.
     */
    public static void getWifiScanResults(ArrayList<YamatoScanResult> yamatoScanResultList) {
        Log.d(TAG, "[getWifiScanResults] start getWifiScanResults()");
        if (yamatoScanResultList == null) {
            Log.e(TAG, "[getWifiScanResults] yamatoScanResultList == null");
            return;
        }

        if (PackageManager.PERMISSION_GRANTED == ContextCompat.
                checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            List<ScanResult> networkList = wm.getScanResults();
            if (networkList != null && !networkList.isEmpty()) {
                // The BSSID is read once so every access point is compared with the same value. It
                // is null when not connected, and then no entry is flagged.
                String currentBSSID = wm.getConnectionInfo().getBSSID();
                yamatoScanResultList.clear();
                for (ScanResult ap : networkList) {
                    Log.d(TAG, "[getWifiScanResults] add wifi SSID: "
                            + ap.SSID + ", BSSID: " + ap.BSSID
                            + ", capabilities : " + ap.capabilities);
                    // Entries with a null or empty SSID, as hidden networks report, are left out
                    // of the list.
                    if (ap.SSID != null && !ap.SSID.isEmpty()) {
                        if (currentBSSID != null && ap.BSSID.equals(currentBSSID)) {
                            YamatoScanResult yamatoScanResult = new YamatoScanResult(ap);
                            // 1: connected
                            yamatoScanResult.setConnectionStatus(1);
                            yamatoScanResultList.add(yamatoScanResult);
                        } else {
                            yamatoScanResultList.add(new YamatoScanResult(ap));
                        }
                    }
                }
            } else {
                Log.w(TAG, "[getWifiScanResults] networkList == null");
            }
        }
    }

    /**
     * Adds a PEAP enterprise configuration with the given identity and password, enables it and
     * asks to reconnect. Below API 18, where WifiEnterpriseConfig is unavailable, or when the
     * capabilities lack EAP, it returns false and changes no settings.
     */
    public static boolean connectToEAPWifi(YamatoScanResult yamatoScanResult, String eapId, String eapPwd) {
        if (Build.VERSION.SDK_INT < 18) {
            Log.e(TAG, "[connectToEAPWifi] not support EAP wifi before API 18!");
            return false;
        }

        String capabilities = yamatoScanResult.getScanResult().capabilities;

        Log.d(TAG, "[connectToEAPWifi] "
                + "SSID: " + yamatoScanResult.getScanResult().SSID
                + ", BSSID: " + yamatoScanResult.getScanResult().BSSID
                + ", capabilities : " + capabilities);

        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects an ASCII SSID wrapped in double quotes, so MyNet is stored as
        // "MyNet" with the quotes included.
        conf.SSID = "\"" + yamatoScanResult.getScanResult().SSID + "\"";

        // Support "EAP" wifi
        if (capabilities.toUpperCase().contains("EAP")) {
            WifiEnterpriseConfig eapConfig = new WifiEnterpriseConfig();

            eapConfig.setIdentity(eapId);
            eapConfig.setPassword(eapPwd);
            eapConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

            conf.enterpriseConfig = eapConfig;

            // addNetwork returns the new network id. enableNetwork with true disables the other
            // saved networks so that this one is chosen, and the result of reconnect becomes the
            // return value.
            int netId = wm.addNetwork(conf);
            wm.enableNetwork(netId, true);

            return wm.reconnect();
        } else {
            Log.e(TAG, "[connectToEAPWifi] not EAP wifi!");
            return false;
        }
    }

    /**
     * Builds a pre-shared-key configuration only when the capabilities contain WPA but not EAP.
     * EAP is tested first because enterprise strings such as "[WPA2-EAP-CCMP]" also contain WPA.
     */
    public static boolean connectToWPAWifi(YamatoScanResult yamatoScanResult, String wpaPwd) {
        String capabilities = yamatoScanResult.getScanResult().capabilities;

        Log.d(TAG, "[connectToWPAWifi] "
                + "SSID: " + yamatoScanResult.getScanResult().SSID
                + ", BSSID: " + yamatoScanResult.getScanResult().BSSID
                + ", capabilities : " + capabilities);

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + yamatoScanResult.getScanResult().SSID + "\"";

        if (capabilities.toUpperCase().contains("EAP")) {
            Log.e(TAG, "[connectToWPAWifi] not WPA wifi!");
            return false;
        } else if (capabilities.toUpperCase().contains("WPA") ||
                capabilities.toUpperCase().contains("WPA2")) {
            // Quoting marks the key as an ASCII passphrase rather than a hex key.
            conf.preSharedKey = "\"" + wpaPwd + "\"";

            int netId = wm.addNetwork(conf);
            wm.enableNetwork(netId, true);

            return wm.reconnect();
        } else {
            Log.e(TAG, "[connectToWPAWifi] not WPA wifi!");
            return false;
        }
    }
    
    /**
     * Accepts only capabilities that mention WEP and none of EAP or WPA, then stores the key in
     * slot 0 and makes that slot the transmit key.
     */
    public static boolean connectToWEPWifi(YamatoScanResult yamatoScanResult, String wepKey) {
        String capabilities = yamatoScanResult.getScanResult().capabilities;

        Log.d(TAG, "[connectToWEPWifi] "
                + "SSID: " + yamatoScanResult.getScanResult().SSID
                + ", BSSID: " + yamatoScanResult.getScanResult().BSSID
                + ", capabilities : " + capabilities);

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + yamatoScanResult.getScanResult().SSID + "\"";

        if (capabilities.toUpperCase().contains("EAP") ||
                capabilities.toUpperCase().contains("WPA") ||
                capabilities.toUpperCase().contains("WPA2")) {
            Log.e(TAG, "[connectToWEPWifi] not WEP wifi!");
            return false;
        } else if (capabilities.toUpperCase().contains("WEP")) {
            // The quoted form tells the framework that the key is ASCII text.
            conf.wepKeys[0] = "\"" + wepKey + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

            int netId = wm.addNetwork(conf);
            wm.enableNetwork(netId, true);

            return wm.reconnect();
        } else {
            Log.e(TAG, "[connectToWEPWifi] not WEP wifi!");
            return false;
        }
    }
    
    /**
     * Treats an access point as open only when its capabilities name none of EAP, WPA or WEP, such
     * as "[ESS]", and joins it with key management NONE.
     */
    public static boolean connectToOpenWifi(YamatoScanResult yamatoScanResult) {
        String capabilities = yamatoScanResult.getScanResult().capabilities;

        Log.d(TAG, "[connectToOpenWifi] "
                + "SSID: " + yamatoScanResult.getScanResult().SSID
                + ", BSSID: " + yamatoScanResult.getScanResult().BSSID
                + ", capabilities : " + capabilities);

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + yamatoScanResult.getScanResult().SSID + "\"";

        if (capabilities.toUpperCase().contains("EAP") ||
                capabilities.toUpperCase().contains("WPA") ||
                capabilities.toUpperCase().contains("WPA2") ||
                capabilities.toUpperCase().contains("WEP")) {
            Log.e(TAG, "[connectToOpenWifi] not Open wifi!");
            return false;
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int netId = wm.addNetwork(conf);
            wm.enableNetwork(netId, true);

            return wm.reconnect();
        }
    }
}
