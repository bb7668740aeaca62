/*
 * Sends analytics events to Firebase Analytics and to a telemetry collector. Custom events are
 * tagged with VID, PID and app version, and with a GUID when the help-improve setting is on. A
 * lazily created singleton holds the Firebase instance and an enabled flag. Each getInstanse call
 * rereads VID, PID and GUID into static fields, so sendEvent uses the values from the most recent
 * lookup. Static helpers build bundles for VPN intended, connected and disconnected events and for
 * license invocation, then route them through sendEvent. Screen views and user properties go only
 * to Firebase.
 */
package com.pelsavio.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import j$.time.ZoneId;

public class EventHelper {
    private static final String TAG = "EventHelper";
    /**
     * Created on the first getInstanse call and then reused for every later call.
     */
    private static EventHelper sInstanse = null;
    /**
     * Shared by all callers and overwritten on every getInstanse call. An empty or missing VID or
     * PID is stored as the four-letter text "null" rather than left empty.
     */
    private static String VID, PID, GUID;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Starts false, but the constructor's init call sets it to true, so a new instance records
     * events until setEnabled(false) is called.
     */
    private boolean enabled = false;

    /**
     * Bundle keys under which sendEvent adds the identifiers. A caller's own entries with these
     * names are overwritten.
     */
    public static final String KEY_VID = "VID";
    public static final String KEY_PID = "PID";
    public static final String KEY_GUID = "GUID";
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    //Event name
    public static final String EV_SignIn = "EV_SignIn";
    public static final String EV_DCN_Accept = "EV_DCN_Accept";
    public static final String EV_Prediction_Result = "EV_Prediction_Result";
    public static final String EV_PMAC_GoToURL = "EV_PMAC_GoToURL";
    public static final String EV_PMAC_Renew = "EV_PMAC_Renew";
    public static final String EV_OOT_NotNowClick = "EV_OOT_NotNowClick";
    public static final String EV_Notification = "EV_Notification";
    public static final String EV_Main_UI = "EV_Main_UI";
    public static final String EV_Main_UI_Drawer = "EV_Main_UI_Drawer";
    public static final String EV_Main_UI_Purchase = "EV_Main_UI_Purchase";
    public static final String EV_Account_Purchase = "EV_Account_Purchase";
    public static final String EV_Account_TapItem = "EV_Account_TapItem";
    public static final String EV_InAppSurvey = "EV_InAppSurvey";
    public static final String EV_Others_RenewFromPMAC = "EV_Others_RenewFromPMAC";
    public static final String EV_Others_InAppBuyFromPMAC = "EV_Others_InAppBuyFromPMAC";
    public static final String EV_Others_GoToUrlFromPMAC = "EV_Others_GoToUrlFromPMAC";
    public static final String EV_Others_SurveyFromPMAC = "EV_Others_SurveyFromPMAC";
    public static final String EV_Others_GoInAppSurveyAfterBuy = "EV_Others_GoInAppSurveyAfterBuy";
    public static final String EV_Purchase_EnterPage = "EV_Purchase_EnterPage";
    public static final String EV_Purchase_ShowListSuccess = "EV_Purchase_ShowListSuccess";
    public static final String EV_Purchase_ShowListFail = "EV_Purchase_ShowListFail";
    public static final String EV_Purchase_SkuClick = "EV_Purchase_SkuClick";
    public static final String EV_Purchase_SkuPaySuccess = "EV_Purchase_SkuPaySuccess";
    public static final String EV_Purchase_SkuPayFail = "EV_Purchase_SkuPayFail";
    public static final String EV_Purchase_ShowSignIn = "EV_Purchase_ShowSignIn";
    public static final String EV_Purchase_SignInClick = "EV_Purchase_SignInClick";
    public static final String EV_Purchase_CreateAccountClick = "EV_Purchase_CreateAccountClick";
    public static final String EV_Purchase_BindAccountSuccess = "EV_Purchase_BindAccountSuccess";
    public static final String EV_Settings_TapItem = "EV_Settings_TapItem";
    public static final String EV_Settings_Switch = "EV_Settings_Switch";
    public static final String EV_Settings_SignOut = "EV_Settings_SignOut";
    public static final String EV_WiFi_LIST_UI = "EV_WiFi_LIST_UI";
    public static final String EV_Permission_UI = "EV_Permission_UI";
    public static final String EV_WiFi_AlwaysOn_LIST_UI = "EV_WiFi_AlwaysOn_LIST_UI";
    public static final String EV_WiFi_AlwaysOff_LIST_UI = "EV_WiFi_AlwaysOff_LIST_UI";
    public static final String EV_RemoteConfigSettings_Initial = "EV_RemoteConfigSettings_Initial";
    public static final String EV_RemoteConfigSettings_Ongoing = "EV_RemoteConfigSettings_Ongoing";
    public static final String EV_DeviceModel = "EV_DeviceModel";
    public static final String EV_ERROR_Type = "EV_ERROR_Type";
    public static final String EV_EULA_Accept = "EV_EULA_Accept";
    public static final String EV_ELA = "EV_ELA";
    public static final String EV_SSS_Popup = "EV_SSS_Popup";
    public static final String EV_SSS_Boy = "EV_SSS_Boy";
    public static final String EV_Rating_Popup = "EV_Rating_Popup";
    public static final String EV_Rating_Bar = "EV_Rating_Bar";
    public static final String EV_Promotion_Popup = "EV_Promotion_Popup";
    public static final String EV_Issue_GetProtection = "EV_Issue_GetProtection";
    public static final String EV_WiFi_Check = "EV_WiFi_Check";
    public static final String EV_WiFi_Trust_List_Count = "EV_WiFi_Trust_List_Count";
    public static final String EV_WiFi_Connect = "EV_WiFi_Connect";
    public static final String EV_UI_Tap_Pre_Sign_In = "EV_UI_Tap_Pre_Sign_In";
    public static final String EV_Block_Contry = "EV_Block_Country";
    public static final String EV_AppLaunch = "EV_AppLaunch";
    public static final String EV_SafetyNet = "EV_SafetyNet";
    public static final String EV_AutoFeedback_SendLog = "EV_AutoFeedback_SendLog";
    public static final String EV_VPN_Usage = "EV_VPN_Usage";
    public static final String EV_Pre_Sign_In = "EV_Pre_Sign_In";
    public static final String EV_Invoke_Maven = "EV_Invoke_Maven";
    public static final String EV_Port_Accessible = "EV_Port_Accessible";
    public static final String EV_WiFi_VPN_Feature_Update = "EV_WiFi_VPN_Feature_Update";
    public static final String EV_WiFi_VPN_Intended = "EV_WiFi_VPN_Intended";
    public static final String EV_WiFi_VPN_Connected = "EV_WiFi_VPN_Connected";
    public static final String EV_WiFi_VPN_Disconnected = "EV_WiFi_VPN_Disconnected";
    public static final String EV_Get_GatewayList = "EV_Get_GatewayList";
    public static final String EV_SignInStart = "EV_SignInStart";
    public static final String EV_SSO = "EV_SSO";
    public static final String EV_LandingPage = "EV_LandingPage";
    public static final String EV_LicenseTransfer = "EV_LicenseTransfer";
    public static final String EV_Heartbeat_Settings = "EV_Heartbeat_Settings";
    public static final String EV_Cert_Not_Ready = "EV_Cert_Not_Ready";
    public static final String EV_Cert_Download = "EV_Cert_Download";
    public static final String EV_CreateAccount = "EV_CreateAccount";
    public static final String EV_Smart_Switch_Protocol = "EV_Smart_Switch_Protocol";
    public static final String EV_Split_Tunneling = "EV_Split_Tunneling";
    /**
     * These names are lowercase and have no EV_ prefix, unlike the others, and are sent exactly as
     * written.
     */
    public static final String EV_LE_NOTIFICATION_RECEIVED = "le_notification_received";
    public static final String EV_LE_NOTIFICATION_CLICKED = "le_notification_clicked";
    public static final String EV_LE_NOTIFICATION_RECEIVED_FOREGROUND = "le_notification_received_foreground";
    public static final String EV_LE_INSTALL_APP_DISPLAYED = "le_install_app_displayed";
    public static final String EV_LE_INSTALL_APP_CLICKED = "le_install_app_clicked";
    public static final String EV_LE_LEARN_MORE_DISPLAYED = "le_learn_more_displayed";
    public static final String EV_LE_LEARN_MORE_CLICKED = "le_learn_more_clicked";
    public static final String EV_LE_LEARN_MORE_OTHER_APP_DISPLAYED = "le_learn_more_other_app_displayed";
    public static final String EV_LE_LEARN_MORE_OTHER_APP_CLICKED = "le_learn_more_other_app_clicked";

    public static final String FER_WiFiChecker = "FER_WiFiChecker";
    public static final String FER_VPN = "FER_VPN";

    public static final String FER_LicenseType = "LicenseType";

    //Event Parameter
    public static final String EV_Parameter_Notify_Protection_Expire = "notify_protection_expire";
    public static final String EV_Parameter_Notify_Unsecured_Wifi_Network = "notify_unsecured_wifi_network";
    public static final String EV_Parameter_Notify_Survey = "notify_survey";

    public static final String EV_Parameter_Server_Location = "server_location";
    public static final String EV_Parameter_Auto_Turn_On_Vpn = "auto_turn_on_vpn";
    public static final String EV_Parameter_Ad_Block = "ad_block";
    public static final String EV_Parameter_Current_Account_Info = "current_account_info";
    public static final String EV_Parameter_Error_Code = "error_code";
    public static final String EV_Parameter_Error_Msg = "error_msg";
    public static final String EV_Parameter_App_Version = "app_version";
    public static final String EV_Parameter_Location_Permission = "location_permission";
    public static final String EV_Parameter_Location_Service_Permission = "location_service_permission";
    public static final String EV_Parameter_VPNConnect_Permission = "vpn_connect_permission";
    public static final String EV_Parameter_Split_Tunneling = "split_tunneling";
    public static final String EV_Parameter_Split_Tunneling_Size = "split_tunneling_list_size";
    public static final String EV_Parameter_Vpn_Always_On_List_Size = "vpn_always_on_list_size";
    public static final String EV_Parameter_Share_Device_Info = "share_device_info";
    public static final String EV_Parameter_Sku_Name = "sku_name";
    public static final String EV_Parameter_Sku_ID = "sku_id";
    public static final String EV_Parameter_Utm_Source= "utm_source";
    public static final String EV_Parameter_Show_Count = "show_count";
    public static final String EV_Parameter_License_Channel_Id = "license_channel_id";
    public static final String EV_Parameter_Trial = "trial";
    public static final String EV_Parameter_OOT = "oot";

    /***************** in-app survey start *********************/
    public static final String SURVEY_ACTION_CLICK_NOTIFICATION = "ClickNotification";
    public static final String SURVEY_ACTION_TAKE_SURVEY = "TakeSurvey";

    public static final String SURVEY_ACTION_SKIP = "Skip";
    public static final String SURVEY_ACTION_MAYBE_LATER = "MaybeLater";
    public static final String SURVEY_ACTION_COMPLETE = "Complete";

    public static final String SURVEY_SHOWN = "Shown";
    public static final String SURVEY_SURVEY_TARGETS = "SurveyTargets";
    /***************** in-app survey end ***********************/

    public static final String retryCount = "Retry";
    public static final String switchOvpn = "SwitchOvpn";
    public static final String switchRegion = "SwitchRegion";

    /**
     * Creates the singleton on first use. It then rereads VID and PID from preferences and
     * recomputes GUID through GUIDGenerate on every call, not just the first. Each call therefore
     * does this preference and GUID work, and the refreshed statics affect events sent afterwards
     * by any caller.
     */
    public static EventHelper getInstanse() {
        if (sInstanse == null) {
            sInstanse = new EventHelper();
        }
        PreferenceHelper preferenceHelper =PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
        VID = preferenceHelper.vid();
        PID = preferenceHelper.pid();
        GUID = GUIDGenerate.guidGenerate(Global.get(AppKeys.KeyAppContext).getApplicationContext());
        // TextUtils.isEmpty treats null and "" alike, so both become "null".
        if (TextUtils.isEmpty(VID)) {
            VID = "null";
        }
        if (TextUtils.isEmpty(PID)) {
            PID = "null";
        }
        return sInstanse;
    }

    private EventHelper() {
        init();
    }

    /**
     * Gets the Firebase instance from the application context held in Global. The user id is set
     * to the MD5 of ANDROID_ID only when the help-improve setting is on at construction time.
     * Nothing here clears that id if the setting changes later. Collection is enabled last.
     */
    private void init() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Global.get(AppKeys.KeyAppContext));
        if(SharedFileControl.getHelpImproveTMPWP()) {
            mFirebaseAnalytics.setUserId(Utils.md5(Settings.Secure.getString(Global.get(AppKeys.KeyAppContext).getContentResolver(), Settings.Secure.ANDROID_ID)));
        }
        setEnabled(true);
    }

    /**
     * Stores the flag and forwards it to Firebase collection. The flag also gates sendEvent, both
     * sendScreenName overloads and setUserProperty, which all return immediately when it is false.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    /**
     * Supplies a fresh bundle and no source, so the telemetry source falls back to GA_Event.
     */
    public void sendEvent(String eventType) {
        sendEvent(eventType, new Bundle(), null);
    }

    public void sendEvent(String eventType, Bundle bundle){
        sendEvent(eventType, bundle, null);
    }
    /**
     * Adds VID, PID, app version and, when allowed, GUID directly into the caller's bundle, so the
     * caller sees these entries afterwards. It then logs the event to Firebase and passes the same
     * augmented bundle to telemetry. When disabled it returns before any of this and leaves the
     * bundle untouched.
     */
    public void sendEvent(String eventType, Bundle bundle, String event_source) {
        if (!enabled) return;
        bundle.putString(KEY_VID, VID);
        bundle.putString(KEY_PID, PID);
        bundle.putString(EV_Parameter_App_Version, VersionInfo.getFullVerString());

        // GUID is added under the same setting that controls the Firebase user id in init.
        if(SharedFileControl.getHelpImproveTMPWP()) {
            bundle.putString(KEY_GUID, GUID);
        }

        Log.d(TAG, "send UBM event, eventtype: "+ eventType + ", bundle: "+ bundle.toString());
        mFirebaseAnalytics.logEvent(eventType, bundle);

        // A null, empty or whitespace-only source, for example "  ", falls back to GA_Event. Any
        // other source is passed through untrimmed.
        if(event_source !=null && !event_source.trim().isEmpty()){
            sendTelemetry(eventType, bundle, event_source);
        }
        else {
            sendTelemetry(eventType, bundle, "GA_Event");
        }
    }

    /**
     * Builds one telemetry record from the application context, the source and the event type.
     * setBasicInfo runs before the bundle entries are added. Because sendEvent calls this after
     * adding its own keys, the record includes VID, PID and app version too.
     */
    private void sendTelemetry(String eventType, Bundle bundle, String source) {
        Context applicationContext = Global.get(AppKeys.KeyAppContext);
        TelemetryCollector.ParamBuilder paramBuilder = new TelemetryCollector.ParamBuilder(applicationContext, source, eventType);
        paramBuilder.setBasicInfo();
        // Each entry is forwarded as the text of its stored value, or null when no value is stored.
        for(String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Non-string values are flattened to text. For example, AdBlock true is sent as "true"
            // and Retry 2 is sent as "2".
            paramBuilder.addAdditionalInfo(key, value == null ? null : String.valueOf(value));
        }
        paramBuilder.send();
    }

    /**
     * Logs a standard Firebase screen_view with the given name and the activity's simple class
     * name. It skips the identifier tagging and the telemetry that sendEvent performs. The
     * activity must be non-null because its class is read.
     */
    public void sendScreenName(Activity activity, String screenName) {
        if (!enabled) return;
        Log.d(TAG, "send screen name, activity: "+ activity.getClass().getSimpleName() + ", screen name: "+ screenName);
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        b.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
    }

    /**
     * Same as the activity overload, but the screen class is the fragment's simple class name.
     */
    public void sendScreenName(Fragment fragment, String screenName) {
        if (!enabled) return;
        Log.d(TAG, "send screen name, fragment: "+ fragment.getClass().getSimpleName() + ", screen name: "+ screenName);
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        b.putString(FirebaseAnalytics.Param.SCREEN_CLASS, fragment.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
    }

    /**
     * Maps the current survey type to a source label: PMAC for SurveyTypePMAC, NPS_RC for
     * SurveyTypeFirebase, and None for any other type. For example, action Complete under PMAC
     * sends the event EV_InAppSurvey_SurveyPMACComplete with from=PMAC. There is no enabled check
     * here, but sendEvent applies one.
     */
    public void sendSurveyEvent(String surveyAction) {
        String from = "None";
        switch (InAppSurveyManager.getCurrentSurveyType()) {
            case SurveyTypePMAC:
                from = "PMAC";
                break;
            case SurveyTypeFirebase:
                from = "NPS_RC";
                break;
            default:
                break;
        }
        String event = "Survey" + from + surveyAction;
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // Goes through getInstanse rather than this, so the identifiers are refreshed before
        // sending.
        EventHelper.getInstanse().sendEvent(EventHelper.EV_InAppSurvey + "_" + event, bundle);
    }


    /**
     * Sets the property in Firebase only. User properties are not sent to telemetry.
     */
    public void setUserProperty(String name, String property) {
        if (!enabled) return;
        Log.d(TAG, "set user property, name: "+ name + ", property: "+ property);
        mFirebaseAnalytics.setUserProperty(name, property);
    }

    /**
     * Uses the manual gateway from preferences as VPNServer, while the connected and disconnected
     * events use the hostname passed in. currentWiFi comes from the caller and may be null, which
     * drops the Network entry and can prevent the AlwaysOn method.
     */
    public static void sendVPNIntendedEvent(Context context, SSIDManager.WiFiInfoObject currentWiFi, int connectSource, int runningType, Bundle retryBundle) {
        Bundle bundle = new Bundle();
        addNetworkInfo(bundle, currentWiFi, PreferenceHelper.getInstance(context).getManualGateway());
        addVPNMethod(bundle, context, currentWiFi, connectSource);
        // replace removes every occurrence of the VPN_CLOUD_TYPE_ prefix text, so the setting is
        // reported without it.
        bundle.putString("ProtocolSetting", TMPWPPrefUtils.getProtocolType(context).replace("VPN_CLOUD_TYPE_", ""));
        bundle.putString("Protocol", Utils.runningType2String(runningType));
        bundle.putString("Timezone", ZoneId.systemDefault().getId());
        bundle.putBoolean("AdBlock", PreferenceUtils.isAdBlockEnabled(context));
        setRetryInfo(retryBundle, bundle);
        EventHelper.getInstanse().sendEvent(EventHelper.EV_WiFi_VPN_Intended, bundle);
    }

    /**
     * Looks up the current Wi-Fi itself instead of taking it as a parameter. Unlike the intended
     * event, it sends no ProtocolSetting.
     */
    public static void sendVPNConnectedEvent(Context context, String hostname, int connectSource, int runningType, Bundle retryBundle) {
        SSIDManager.WiFiInfoObject currentWiFi = WiFiHelper.getCurrentWiFi(context);
        Bundle bundle = new Bundle();
        addNetworkInfo(bundle, currentWiFi, hostname);
        addVPNMethod(bundle, context, currentWiFi, connectSource);
        bundle.putString("Protocol", Utils.runningType2String(runningType));
        bundle.putString("Timezone", ZoneId.systemDefault().getId());
        bundle.putBoolean("AdBlock", PreferenceUtils.isAdBlockEnabled(context));
        setRetryInfo(retryBundle, bundle);
        EventHelper.getInstanse().sendEvent(EventHelper.EV_WiFi_VPN_Connected, bundle);
    }

    /**
     * Adds nothing when retryBundle is null. For a non-null bundle, missing keys fall back to
     * Bundle's defaults of 0 and false, so Retry=0, SwitchOvpn=false and SwitchRegion=false are
     * still written.
     */
    private static void setRetryInfo(Bundle retryBundle, Bundle bundle) {
        if (retryBundle != null) {
            bundle.putInt(retryCount, retryBundle.getInt(retryCount));
            bundle.putBoolean(switchOvpn, retryBundle.getBoolean(switchOvpn));
            bundle.putBoolean(switchRegion, retryBundle.getBoolean(switchRegion));
        }
    }

    /**
     * Sends the network type, the server, and the disconnect type as text in Reason. It adds no
     * Method, Protocol, Timezone or AdBlock entries.
     */
    public static void sendVPNDisconnectedEvent(Context context, String hostname, int disconnectType, String disconnectMessage, Bundle retryBundle) {
        SSIDManager.WiFiInfoObject currentWiFi = WiFiHelper.getCurrentWiFi(context);
        Bundle bundle = new Bundle();
        addNetworkInfo(bundle, currentWiFi, hostname);
        bundle.putString("Reason", String.valueOf(disconnectType));
        // A null or empty message omits the Message key. Otherwise every comma is removed, so
        // "timeout, retry" becomes "timeout retry".
        if (!TextUtils.isEmpty(disconnectMessage)) {
            bundle.putString("Message", disconnectMessage.replaceAll(",", ""));
        }
        // retry info is skipped for disconnect type 1
        if (disconnectType != 1) {
            setRetryInfo(retryBundle, bundle);
        }
        EventHelper.getInstanse().sendEvent(EventHelper.EV_WiFi_VPN_Disconnected, bundle);
    }

    /**
     * isSuccessfully and isRegister are boxed but are unboxed by putBoolean, so passing null for
     * either throws NullPointerException before anything is sent.
     */
    public static void sendInvokeMavenV2(
            Boolean isSuccessfully,
            String place,
            String logStrings,
            Boolean isRegister,
            int licenseStatus) {
        Bundle bundle = new Bundle();
        bundle.putString("screen", place);
        bundle.putString("message", logStrings);
        bundle.putBoolean("success", isSuccessfully);
        bundle.putBoolean("register", isRegister);
        bundle.putInt("licenseStatus", licenseStatus);
        EventHelper.getInstanse().sendEvent(EventHelper.EV_Invoke_Maven, bundle);
    }

    /**
     * Network is written only when currentWiFi is non-null: Cellular when isMobile is true,
     * otherwise Wifi. VPNServer is always written, even when gateway is null.
     */
    private static void addNetworkInfo(Bundle bundle, SSIDManager.WiFiInfoObject currentWiFi, String gateway) {
        if (currentWiFi != null) {
            bundle.putString("Network", currentWiFi.isMobile() ? "Cellular" : "Wifi");
        }
        bundle.putString("VPNServer", gateway);
    }

    /**
     * Derives the Method entry from connectSource. For 3 and above: AlwaysOn when the current SSID
     * is in the always-on list, otherwise Automatic only when the auto Wi-Fi protection setting is
     * on. For example, source 4 with an unlisted SSID and the setting off leaves Method out.
     * Source 2 gives Notification. Every other value, including negatives, gives Manual.
     */
    private static void addVPNMethod(Bundle bundle, Context context, SSIDManager.WiFiInfoObject currentWiFi, int connectSource) {
        String VPNMethod = null;
        // sources 3 and above are automatic triggers, 2 is a notification, lower ones are manual
        if (connectSource>=3) {
            // A new SSIDManager is built for each check. A null currentWiFi skips the list lookup
            // and goes straight to the auto-protection setting.
            if (currentWiFi!=null && new SSIDManager(context).isSSIDExistInAlwaysOnList(currentWiFi.ssid)) {
                VPNMethod = "AlwaysOn";
            } else {
                if (TMPWPPrefUtils.getSettingsAutoWiFiProtection(context)) {
                    VPNMethod = "Automatic";
                }
            }
        } else if (connectSource == 2) {
            VPNMethod = "Notification";
        } else {
            VPNMethod = "Manual";
        }
        if (!TextUtils.isEmpty(VPNMethod)) {
            bundle.putString("Method", VPNMethod);
        }
    }

}
