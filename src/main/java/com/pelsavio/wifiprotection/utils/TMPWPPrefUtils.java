package com.pelsavio.wifiprotection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The app's own settings and survey state, in the preferences file "TMPWP_PREF".
 */
public class TMPWPPrefUtils {
    private static final String PREF_NAME = "TMPWP_PREF";

    private static final String SURVEY_NEED_DO_LATER = "SurveyNeedDoLater";
    private static final String SURVEY_URL_FOR_POPUP = "SurveyUrlForPopup";
    private static final String SURVEY_FIREBASE_TRIGGER_DATE = "SurveyFirebaseTriggerDate";
    private static final String SURVEY_PMAC_TRIGGER_DATE = "SurveyPmacTriggerDate";
    private static final String SETTING_AUTO_WIFI_PROTECTION = "SettingAutoWiFiProtection";
    private static final String SETTING_PRIVATE_WIFI_NOTIFICATION = "SettingPrivateWifiNotification";
    private static final String PROTOCOL_TYPE = "ProtocolType";
    private static final String ONETIME_PROTECTION = "OnetimeProtection";
    private static final String ONETIME_PROTECTION_SSID = "OnetimeProtectionSSID";
    private static final String ONETIME_PROTECTION_BSSID = "OnetimeProtectionBSSID";

    /**
     * The protocol used until the user picks one: the service chooses WireGuard or OpenVPN.
     */
    public static final String DEFAULT_PROTOCOL_TYPE = "VPN_CLOUD_TYPE_SMART";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveSurveyNeedDoLater(Context context, boolean needDoLater) {
        prefs(context).edit().putBoolean(SURVEY_NEED_DO_LATER, needDoLater).apply();
    }

    public static boolean getSurveyNeedDoLater(Context context) {
        return prefs(context).getBoolean(SURVEY_NEED_DO_LATER, false);
    }

    public static void saveSurveyUrlforPopup(Context context, String url) {
        prefs(context).edit().putString(SURVEY_URL_FOR_POPUP, url).apply();
    }

    /**
     * new Date(0) while no trigger date is set.
     */
    public static Date getSurveyFirebaseTriggerDate(Context context) {
        return new Date(prefs(context).getLong(SURVEY_FIREBASE_TRIGGER_DATE, 0));
    }

    public static void saveSurveyFirebaseTriggerDate(Context context, Date date) {
        prefs(context).edit().putLong(SURVEY_FIREBASE_TRIGGER_DATE, date == null ? 0 : date.getTime()).apply();
    }

    /**
     * new Date(0) while no trigger date is set.
     */
    public static Date getSurveyPmacTriggerDate(Context context) {
        return new Date(prefs(context).getLong(SURVEY_PMAC_TRIGGER_DATE, 0));
    }

    public static void saveSurveyPmacTriggerDate(Context context, Date date) {
        prefs(context).edit().putLong(SURVEY_PMAC_TRIGGER_DATE, date == null ? 0 : date.getTime()).apply();
    }

    /**
     * Automatic protection: connect the VPN by itself on risky Wi-Fi. Off until the user turns it
     * on (the first-run question or Settings).
     */
    public static void saveSettingAutoWiFiProtection(Context context, boolean enable) {
        prefs(context).edit().putBoolean(SETTING_AUTO_WIFI_PROTECTION, enable).apply();
    }

    public static boolean getSettingsAutoWiFiProtection(Context context) {
        return prefs(context).getBoolean(SETTING_AUTO_WIFI_PROTECTION, false);
    }

    /**
     * Notifications about risky Wi-Fi networks. On by default.
     */
    public static void saveSettingPrivateWifiNotification(Context context, boolean enable) {
        prefs(context).edit().putBoolean(SETTING_PRIVATE_WIFI_NOTIFICATION, enable).apply();
    }

    public static boolean getSettingPrivateWifiNotification(Context context) {
        return prefs(context).getBoolean(SETTING_PRIVATE_WIFI_NOTIFICATION, true);
    }

    /**
     * "VPN_CLOUD_TYPE_SMART", "VPN_CLOUD_TYPE_WG" or "VPN_CLOUD_TYPE_OVPN".
     */
    public static String getProtocolType(Context context) {
        return prefs(context).getString(PROTOCOL_TYPE, DEFAULT_PROTOCOL_TYPE);
    }

    /**
     * Written by the protocol setting screen.
     */
    public static void saveProtocolType(Context context, String type) {
        prefs(context).edit().putString(PROTOCOL_TYPE, type).apply();
    }

    /**
     * One-time protection: the VPN was turned on by hand for one Wi-Fi network, and stays tied to
     * it until cleared (enable false with empty names).
     */
    public static void setOnetimeProtection(Context context, boolean enable, String ssid, String bssid) {
        prefs(context).edit()
                .putBoolean(ONETIME_PROTECTION, enable)
                .putString(ONETIME_PROTECTION_SSID, ssid)
                .putString(ONETIME_PROTECTION_BSSID, bssid)
                .apply();
    }

    public static boolean getOnetimeProtection(Context context) {
        return prefs(context).getBoolean(ONETIME_PROTECTION, false);
    }

    public static String getOnetimeProtectionSSID(Context context) {
        return prefs(context).getString(ONETIME_PROTECTION_SSID, "");
    }
}
