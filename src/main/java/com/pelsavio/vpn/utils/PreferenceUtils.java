/*
 * Wraps one private SharedPreferences file with typed getters and setters for the gateway,
 * certificates, policy, flags, cloud, ad blocking and split tunnelling. Every setter opens its own
 * editor and ends with apply, so the in-memory value changes at once and the disk write follows
 * later. Only setAskLaterAtReboot writes two values in one edit. Getters give a fixed default when
 * the key is absent.
 */
package com.pelsavio.vpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.data.AskReboot;

import java.util.HashSet;
import java.util.Set;

/**
 * Preferences of the VPN module, all kept in one private preference file.
 */
public class PreferenceUtils {
    private static final String TAG = "PreferenceUtils";
    private static final String PREF_NAME = "YAMATO_VPN_PREF";

    private static final String KEY_VPN_GATEWAY = "KEY_VPN_GATEWAY";
    private static final String KEY_CERT_PWD = "KEY_CERT_PWD";
    private static final String KEY_VPN_NAME = "KEY_VPN_NAME";
    private static final String KEY_VPN_MODE = "KEY_VPN_MODE";
    /**
     * Prefix, not a full key: obtain times are stored under this text plus the certificate type,
     * or plus the template type and data center.
     */
    private static final String KEY_OBTAIN_TIME = "KEY_OBTAIN_TIME_";
    private static final String KEY_POLICY_VERSION = "KEY_POLICY_VERSION";
    private static final String KEY_ASK_REBOOT_POPUP = "KEY_ASK_REBOOT_POPUP";
    private static final String KEY_ASK_REBOOT_PKG = "KEY_ASK_REBOOT_PKG";
    private static final String KEY_COMPRESS = "KEY_COMPRESS";
    private static final String KEY_VPN_SERVER = "KEY_VPN_SERVER";
    /**
     * Prefix too: the gateway of server slot n is stored under this text followed by n, for
     * example slot 2 under KEY_VPN_SERVER_KEY_2.
     */
    private static final String KEY_VPN_SERVER_KEY = "KEY_VPN_SERVER_KEY_";
    private static final String KEY_CLOUD_TYPE = "KEY_VPN_CLOUD_TYPE";
    private static final String KEY_REGION = "KEY_VPN_REGION";
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    private static final String KEY_AD_BLOCK = "KEY_AD_BLOCK";
    private static final String KEY_AD_BLOCK_CHANGED = "KEY_AD_BLOCK_CHANGED";
    private static final String KEY_SPLIT_TUNNELING = "KEY_SPLIT_TUNNELING";
    private static final String KEY_EXCLUDED_APPS = "KEY_EXCLUDED_APPS";
    private static final String KEY_DEVELOPMENT_STAGE = "KEY_DEVELOPMENT_STAGE";

    /**
     * Backend stage; anything but ALPHA and BETA is production.
     */
    public enum DevelopmentStage {
        ALPHA,
        BETA,
        PRODUCTION
    }

    private static SharedPreferences getPref(Context context) {
        // Going through the application context means any Context of the app reaches the same
        // preference file.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // gateway and credentials
    public static String getCurrentVPNGateway(Context context) {
        // Null until a gateway has been saved; FeedbackUtils and PortDetectHelper read it to pick
        // the host they contact.
        return getPref(context).getString(KEY_VPN_GATEWAY, null);
    }

    public static void setCurrentVPNGateway(Context context, String gateway) {
        getPref(context).edit().putString(KEY_VPN_GATEWAY, gateway).apply();
    }

    public static String getCertPwd(Context context) {
        // Null until set; it is passed along with the P12 file name when a request uses the client
        // certificate.
        return getPref(context).getString(KEY_CERT_PWD, null);
    }

    public static void setCertPwd(Context context, String pwd) {
        getPref(context).edit().putString(KEY_CERT_PWD, pwd).apply();
    }

    public static String getVpnName(Context context) {
        return getPref(context).getString(KEY_VPN_NAME, null);
    }

    public static void setVpnName(Context context, String name) {
        getPref(context).edit().putString(KEY_VPN_NAME, name).apply();
    }

    /**
     * 1 local, 0 cloud.
     */
    public static int getVpnMode(Context context) {
        // Without a stored value the mode is 0, so an unset device counts as cloud.
        return getPref(context).getInt(KEY_VPN_MODE, 0);
    }

    public static void setVpnMode(Context context, int mode) {
        getPref(context).edit().putInt(KEY_VPN_MODE, mode).apply();
    }

    // certificate and template obtain times
    public static long getCertFileObtainTime(Context context, YamatoCertManager.CERT_TYPE type) {
        // Delegates to the string overload, so both read KEY_OBTAIN_TIME_ plus type.toString(),
        // the same key setCertFileObtainTime writes.
        return getCertFileObtainTime(context, type.toString());
    }

    public static void setCertFileObtainTime(Context context, YamatoCertManager.CERT_TYPE type, long time) {
        getPref(context).edit().putLong(KEY_OBTAIN_TIME + type.toString(), time).apply();
    }

    /**
     * The key of a template is the template type followed by the data center, the same as
     * setTemplateObtainTime writes.
     */
    public static long getCertFileObtainTime(Context context, String key) {
        // Returns 0 when no time was stored under that key.
        return getPref(context).getLong(KEY_OBTAIN_TIME + key, 0);
    }

    public static void setTemplateObtainTime(Context context, YamatoCertManager.TEMPLATE_TYPE type,
                                             String dataCenter, long time) {
        // Type and data center are joined with no separator, so a reader must build the same
        // string. A null data center becomes the text null in the key.
        getPref(context).edit().putLong(KEY_OBTAIN_TIME + type.toString() + dataCenter, time).apply();
    }

    // policy
    public static String getPolicyVersion(Context context) {
        return getPref(context).getString(KEY_POLICY_VERSION, null);
    }

    public static void setPolicyVersion(Context context, String version) {
        getPref(context).edit().putString(KEY_POLICY_VERSION, version).apply();
    }

    // flags
    public static boolean isAddCAInPreferences(Context context, String key) {
        // The caller's key is used as is, without a prefix, so it shares the file's namespace with
        // the fixed KEY_ names above. Returns false when absent.
        return getPref(context).getBoolean(key, false);
    }

    public static void saveCAPreferences(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isWhiteListEnablePreferences(Context context, String key) {
        // Same rule as the CA flag: raw caller key, false by default.
        return getPref(context).getBoolean(key, false);
    }

    public static void saveWhiteListEnablePreferences(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Never null: without a stored state the popup flag is false and the package null.
     */
    public static AskReboot isAskLaterAtReboot(Context context) {
        SharedPreferences pref = getPref(context);
        AskReboot askReboot = new AskReboot();
        askReboot.isPopup = pref.getBoolean(KEY_ASK_REBOOT_POPUP, false);
        askReboot.pkgName = pref.getString(KEY_ASK_REBOOT_PKG, null);
        return askReboot;
    }

    public static void setAskLaterAtReboot(Context context, AskReboot askReboot) {
        // Both fields go through one editor and one apply, so they are stored together, and
        // askReboot itself must not be null. A null pkgName removes that key, which reads back as
        // null.
        getPref(context).edit()
                .putBoolean(KEY_ASK_REBOOT_POPUP, askReboot.isPopup)
                .putString(KEY_ASK_REBOOT_PKG, askReboot.pkgName)
                .apply();
    }

    public static boolean getCompress(Context context) {
        return getPref(context).getBoolean(KEY_COMPRESS, false);
    }

    public static void setCompression(Context context, boolean compress) {
        getPref(context).edit().putBoolean(KEY_COMPRESS, compress).apply();
    }

    // test server selection
    public static int getVpnServer(Context context) {
        // Slot index of the chosen test server, 0 when unset; setVpnServerKey keeps the gateway of
        // each slot.
        return getPref(context).getInt(KEY_VPN_SERVER, 0);
    }

    public static void setVpnServer(Context context, int index) {
        getPref(context).edit().putInt(KEY_VPN_SERVER, index).apply();
    }

    public static String getVpnServerKey(Context context, int index) {
        return getPref(context).getString(KEY_VPN_SERVER_KEY + index, null);
    }

    public static void setVpnServerKey(Context context, int index, String gateway) {
        getPref(context).edit().putString(KEY_VPN_SERVER_KEY + index, gateway).apply();
    }

    // cloud
    public static String getCloudType(Context context) {
        // When no type has been stored, the default is the OVPN type name.
        return getPref(context).getString(KEY_CLOUD_TYPE, "VPN_CLOUD_TYPE_OVPN");
    }

    public static void setCloudType(Context context, String cloudType) {
        getPref(context).edit().putString(KEY_CLOUD_TYPE, cloudType).apply();
    }

    public static String getCurrentRegion(Context context) {
        return getPref(context).getString(KEY_REGION, null);
    }

    public static void setCurrentRegion(Context context, String region) {
        getPref(context).edit().putString(KEY_REGION, region).apply();
    }

    public static String getCurrentDeviceId(Context context) {
        return getPref(context).getString(KEY_DEVICE_ID, null);
    }

    public static void setCurrentDeviceId(Context context, String deviceId) {
        getPref(context).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public static DevelopmentStage getDevelopmentStage(Context context) {
        // The enum is kept by name, and an absent key defaults to PRODUCTION's name. A stored name
        // that matches no constant, including a different case such as beta, throws and falls to
        // the catch, which also yields PRODUCTION.
        String stage = getPref(context).getString(KEY_DEVELOPMENT_STAGE, DevelopmentStage.PRODUCTION.name());
        try {
            return DevelopmentStage.valueOf(stage);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unknown development stage: " + stage);
            return DevelopmentStage.PRODUCTION;
        }
    }

    // ad blocking
    public static boolean isAdBlockEnabled(Context context) {
        return getPref(context).getBoolean(KEY_AD_BLOCK, false);
    }

    public static void setAdBlock(Context context, boolean enabled) {
        getPref(context).edit().putBoolean(KEY_AD_BLOCK, enabled).apply();
    }

    /**
     * Set when the ad-block setting changed and the backend has not been told yet.
     */
    public static boolean isAdBlockChanged(Context context) {
        return getPref(context).getBoolean(KEY_AD_BLOCK_CHANGED, false);
    }

    public static void setAdBlockChanged(Context context, boolean changed) {
        getPref(context).edit().putBoolean(KEY_AD_BLOCK_CHANGED, changed).apply();
    }

    // split tunnelling
    public static boolean isSplitTunnelingEnabled(Context context) {
        return getPref(context).getBoolean(KEY_SPLIT_TUNNELING, false);
    }

    public static void setSplitTunnelingState(Context context, boolean enabled) {
        getPref(context).edit().putBoolean(KEY_SPLIT_TUNNELING, enabled).apply();
    }

    /**
     * Package names that bypass the VPN. Returns a copy, never null.
     */
    public static Set<String> getExcludedApps(Context context) {
        // The set returned by getStringSet must not be modified, so a new HashSet is handed out.
        // Changing it has no effect until it is passed to setExcludedApps.
        return new HashSet<>(getPref(context).getStringSet(KEY_EXCLUDED_APPS, new HashSet<>()));
    }

    public static void setExcludedApps(Context context, Set<String> apps) {
        // The given set is copied before storing, so later changes to the caller's set do not
        // reach the stored value; a null set throws.
        getPref(context).edit().putStringSet(KEY_EXCLUDED_APPS, new HashSet<>(apps)).apply();
    }
}
