/*
 * Turns individual gateway-side features on or off for one registered id and caches each feature's
 * last confirmed state in static flags shared by all instances. Each setter first requires all
 * certificates to be present, then returns true without contacting the server when the cached flag
 * already equals the request. Otherwise it sends a one-entry map from the feature key to "1" or
 * "0", with a one-element id list, through FeatureAPIHelper to the current VPN gateway, and
 * updates the cache only when that call reports success.
 */
package com.pelsavio.vpn.cloud.utils;

import android.content.Context;

import com.pelsavio.vpn.dryamato.helper.FeatureAPIHelper;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class YamatoServerHelper {
    /**
     * Feature keys used as the map key in each update request.
     */
    public static final String WTP = "wtp";
    public static final String DP = "directpass";
    public static final String COMPRESSION = "compression";
    public static final String AD_BLOCKING = "adblocking";
    public static final String ANTI_TRACKING = "antitracking";

    private static final String TAG = "YamatoServer";

    /**
     * The flags start false in each process, so a first request to disable a feature returns true
     * without any server call, whatever state the server holds.
     */
    private static boolean wtpStatus = false;
    private static boolean antiTrackingStatus = false;
    private static boolean adBlockStatus = false;
    private static boolean compressionStatus = false;

    public boolean setEnableWTP(Context context, int registerId, boolean isEnabled) {
        Log.d(TAG, "setEnableWTP id:" + registerId + ", enabled:" + isEnabled);
        // Missing certificates return false before the cache is consulted, leaving the cached flag
        // unchanged.
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // skip the server call when the cached status already matches
        if (wtpStatus == isEnabled) {
            Log.d(TAG, "the same status==> wtp:" + wtpStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        String name = WTP;
        // true becomes "1" and false "0" in the request map.
        int status = (isEnabled ? 1 : 0);

        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put(name, String.valueOf(status));

        FeatureAPIHelper featureAPIHelper = new FeatureAPIHelper(context);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(registerId));
        // The id travels as its decimal string, for example registerId 7 becomes the list ["7"].
        boolean result = featureAPIHelper.updateFeatures(ids, hash, "1234", PreferenceUtils.getCurrentVPNGateway(context));

        // Caching only on success means a failed request is sent again by the next call with the
        // same value instead of being short-circuited.
        if (result) {
            wtpStatus = isEnabled;
        }
        return result;
    }

    /**
     * Same sequence as setEnableWTP, using the antitracking key and its own cached flag.
     */
    public boolean setEnableAntiTracking(Context context, int registerId, boolean isEnabled) {
        Log.d(TAG, "setEnableAntiTracking id:" + registerId + ", enabled:" + isEnabled);
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // skip the server call when the cached status already matches
        if (antiTrackingStatus == isEnabled) {
            Log.d(TAG, "the same status==> antiTracking:" + antiTrackingStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        String name = ANTI_TRACKING;
        int status = (isEnabled ? 1 : 0);

        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put(name, String.valueOf(status));

        FeatureAPIHelper featureAPIHelper = new FeatureAPIHelper(context);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(registerId));
        boolean result = featureAPIHelper.updateFeatures(ids, hash, "1234", PreferenceUtils.getCurrentVPNGateway(context));

        if (result) {
            antiTrackingStatus = isEnabled;
        }
        return result;
    }

    /**
     * Same sequence as setEnableWTP, using the adblocking key and its own cached flag.
     */
    public boolean setEnableADBlock(Context context, int registerId, boolean isEnabled) {
        Log.d(TAG, "setEnableADBlock id:" + registerId + ", enabled:" + isEnabled);
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // skip the server call when the cached status already matches
        if (adBlockStatus == isEnabled) {
            Log.d(TAG, "the same status==> adBlockStatus:" + adBlockStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        String name = AD_BLOCKING;
        int status = (isEnabled ? 1 : 0);

        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put(name, String.valueOf(status));

        FeatureAPIHelper featureAPIHelper = new FeatureAPIHelper(context);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(registerId));
        boolean result = featureAPIHelper.updateFeatures(ids, hash, "1234", PreferenceUtils.getCurrentVPNGateway(context));

        if (result) {
            adBlockStatus = isEnabled;
        }
        return result;
    }

    /**
     * Same sequence as setEnableWTP, using the compression key and its own cached flag.
     */
    public boolean setEnableCompression(Context context, int registerId, boolean isEnabled) {
        Log.d(TAG, "setEnableCompression id:" + registerId + ", enabled:" + isEnabled);
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // skip the server call when the cached status already matches
        if (compressionStatus == isEnabled) {
            Log.d(TAG, "the same status==> compressionStatus:" + compressionStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        String name = COMPRESSION;
        int status = (isEnabled ? 1 : 0);

        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put(name, String.valueOf(status));

        FeatureAPIHelper featureAPIHelper = new FeatureAPIHelper(context);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(registerId));
        boolean result = featureAPIHelper.updateFeatures(ids, hash, "1234", PreferenceUtils.getCurrentVPNGateway(context));

        if (result) {
            compressionStatus = isEnabled;
        }
        return result;
    }


    /**
     * Delegates to YamatoCertManager; every setter calls this before anything else.
     */
    private boolean isCertExist(Context context) {
        return YamatoCertManager.isAllCertsExistByPkgName(context);
    }
}
