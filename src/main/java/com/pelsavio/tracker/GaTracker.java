/*
 * Sends screen views and events to Google Analytics, doing the sending on one background thread.
 * setContext must run first: it stores the application context and starts TrackerThread, and
 * gaContext stays null until then. Public calls check the global switch and the user's opt-in,
 * turn an integer type into a category string and an activity name into a screen path, then add a
 * Runnable to trackerQueue. TrackerThread runs the queued work one item at a time and builds the
 * Tracker lazily. Before each hit, setCustomVar writes the same custom dimensions onto the event
 * builder and the screen-view builder, both of which are shared.
 */
package com.pelsavio.tracker;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.R;
import com.pelsavio.wifiprotection.ui.VersionInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds only static members, and the private constructor blocks instances, so all state is shared
 * across the whole process.
 */
@Deprecated
public class GaTracker {
    public static final String LOG_TAG = LogInformation.makeLogTag(GaTracker.class);

    /**
     * Integer event types from 1 to 29, which callers pass to trackEvent. getCategoryName matches
     * each one to a category string and returns null for any value outside this set.
     */
    public static int TabChanged = 1;
    public static int Customize = 2;
    public static int ButtonClick = 3;
    public static int TriggerLaunch = 4;
    public static int InstallEvent = 5;
    public static int RealTimeScan = 6;
    public static int AccountAction = 7;
    public static int PurchaseTmms = 8;
    public static int PurchaseLP = 9;
    public static int E2eF1 = 10;
    public static int E2eF2 = 11;
    public static int E2eF3 = 12;
    public static int Iap = 13;
    public static int Wrs = 14;
    public static int Noti = 15;
    public static int VPN = 16;

    /**
     * Types 17 to 29 each pair with a *_Name string. Their category lookup has no auto* flag, so
     * these types always resolve to a category.
     */
    public static int Public_Wifi_VPN = 17;
    public static int Private_Wifi_VPN =  18;
    public static String Public_Wifi_VPN_Name = "Public_Wifi_ConnectVPN";
    public static String Private_Wifi_VPN_Name = "Private_Wifi_ConnectVPN";
    public static int Trust_Wifi = 19;
    public static int UnTrust_Wifi = 20;
    public static String Trust_Wifi_Name = "Trust_WiFi";
    public static String UnTrust_Wifi_Name = "UnTrust_WiFi";
    public static int IPSEC_Block = 21;
    public static String IPSEC_Block_Name = "IPSEC_Block";
    public static int InAppSurvey = 22;
    public static String InAppSurvey_Name = "InAppSurvey_launch";
    public static int WiFiConnected = 23;
    public static String WiFiConnected_Name = "WiFi_connected";

    public static int RatingPopup = 24;
    public static String RatingPopup_Name = "Rating_Popup";

    public static int RatingBar = 25;
    public static String RatingBar_Name = "Rating_Bar";

    public static int LicenseTransfer = 26;
    public static String LicenseTransfer_Name = "License_Transfer";

    public static int IPSEC_Block_Captive = 27;
    public static String IPSEC_Block_Captive_Name = "IPSecBlocked_Captive_WiFi";

    public static int SSO = 28;
    public static String SSO_Name = "SSO";

    public static int WiFiCheck = 29;
    public static String WiFiCheck_Name = "WiFiCheck";

    /**
     * Category strings for types 1 to 16. Type Noti resolves to Notification and type VPN resolves
     * to VPN_NAME, not to a constant named after the type.
     */
    public static String TABCHANGED = "TabChanged";
    public static String CUSTOMIZE = "Customize";
    public static String BUTTONCLICK = "ButtonClick";
    public static String TRIGGERLAUNCH = "TriggerLaunch";
    public static String INSTALLEVENT = "InstallEvent";
    public static String REALTIMESCAN = "RealTimeScan";
    public static String ACCOUNTACTION = "TMAccountAction";
    public static String PURCHASETMMS = "PurchaseTmms";
    public static String PURCHASELP = "PurchaseLP";
    public static String E2EF1 = "E2E_F1";
    public static String E2EF2 = "E2E_F2";
    public static String E2EF3 = "E2E_F3";
    public static String IAP = "IAP";
    public static String WRS = "WRS";
    public static String VPN_NAME = "VPN_Action";
    public static String Launcher = "Launcher";
    public static String Notification = "Notification";

    public static String TriggerFromLauncher = "TriggerFromLauncher";
    public static String TriggerFromRTScan = "RealTimeScan_Ntn";
    public static String TriggerFromCallBlocked = "CallBlocked_Ntn";
    public static String TriggerFromTextBlocked = "TextBlocked_Ntn";
    public static String TriggerFromExpiredAlert = "ExpiredAlert_Ntn";
    public static String TriggerFromPromotionNtn = "Promotion_Ntn";
    public static String TriggerFromUpdate = "Update_Ntn";
    public static String TriggerFromOngoing = "Ongoing_Ntn";
    public static String TriggerFromManualScan = "ManualScan_Ntn";
    public static String TriggerFromLDP = "LDPNotLogin_Ntn";
    public static String TriggerFromLowBattery = "LowBattery_Ntn";
    public static String TriggerFromLowMemory = "LowMemory_Ntn";
    public static String TriggerFromBatteryMemory = "BatteryMemory_Ntn";
    public static String TriggerFromPermissionCheck = "PermissionCheck_Ntn";
    public static String TriggerFromNewIAP = "NewIAPCheck_Ntn";

    /**
     * Set to the application context once, by setContext. Every tracking call passes it to helpers
     * and GoogleAnalytics, so calls made before setContext pass null.
     */
    private static Context gaContext;
    private static TrackerThread trackerThread;
    private int gaDispatchPeriod = 60;
    private int gaSampleRate = 100;
    private boolean gaAnonymizeIp = false;
    /**
     * setCustomVar joins these parts with underscores to build the license dimension, for example
     * "paid_gk_valid" or "trial_expired".
     */
    private static String LICENSE_PAID = "paid";
    private static String LICENSE_FREE = "trial";
    private static String LICENSE_GK = "gk";
    private static String LICENSE_SA = "standalone";

    private static String LICENSE_VALID = "valid";
    private static String LICENSE_EXPIRE = "expired";

    public static String LABEL_RT_GPBLOCKER = "RtBeforeInstallScan";
    public static String LABEL_RT_SCAN = "RtAfterInstallScan";

    /**
     * Global switch. When false, isEnabled makes queueToTrackerThreadIfEnabled drop all work, and
     * isTrackingEnabled rejects every event.
     */
    private static boolean gaEnabled = true;
    /**
     * gaDebug adds verbose logging of events, pages and dimensions. gaDryRun is passed to
     * GoogleAnalytics.setDryRun, which stops hits from being sent when true.
     */
    private static boolean gaDebug = false;
    private static boolean gaDryRun = false;

    /**
     * autoActivityTracking gates screen tracking in trackActivityStart. Each other flag gates one
     * category in getCategoryName, where false makes the type resolve to null and the event is
     * dropped. E2eF1 to E2eF3 all share autoLicenseTransferTracking.
     */
    private static boolean autoActivityTracking = true;
    private static boolean autoTabChangedTracking = true;
    private static boolean autoButtonClickTracking = true;
    private static boolean autoCustomizeTracking = true;
    private static boolean autoTriggerLaunchTracking = true;
    private static boolean autoInstallEventTracking = true;
    private static boolean autoRealTimeScanTracking = true;
    private static boolean autoAccountActionTracking = true;
    private static boolean autoPurchaseTmmsTracking = true;
    private static boolean autoPurchaseLPTracking = true;
    private static boolean autoLicenseTransferTracking = true;
    private static boolean autoIapTracking = true;
    private static boolean autoIapWrs = true;
    private static boolean autoNoti = true;
    private static boolean autoVPN = true;

    public static boolean sessionNeeded = true;
    // Maps activity class names to the screen paths reported to analytics
    private static Map<String, String> activityNameMap = new HashMap<String, String>() {{
        // Keys are activity class names. doTrackEvent also runs event actions through this map, so
        // an action of "SettingsActivity" is sent as "/C_Main/Settings".
        put("TMPWPMainActivity", "/C_Main");
        put("SettingsActivity", "/C_Main/Settings");
        put("Login","/C_Main/Login");
        put("ExtendProtection","/C_Main/ExtendProtection");
        put("TransferLicenseList","/C_Main/TransferLicenseList");
        put("TrustWiFiList","/C_Main/TrustWiFiList");
        put("UnTrustWiFiList","/C_Main/UnTrustWiFiList");
        put("AboutPageActivity","/C_Main/AboutPage");
        put("HelpActivity","/C_Main/HelpPage");
        put("SsoLoginPage","/C_Main/SsoLoginPage");
        put("EulaAgreementActivity","/C_Main/EulaAgreementPage");
        put("ThirdPartyLicenseActivity","/C_Main/ThirdPartyLicensePage");

        put("CreateAccountBaseInfoPageActivity","/C_Main/CreateAccount");
        put("PasswordCheckActivity","/C_Main/PasswordCheckActivity");

    }};

    /**
     * One tracker and one builder of each kind are reused for every hit. Values set on a builder,
     * such as dimensions and campaign parameters, stay there until they are overwritten.
     */
    private static Tracker mTracker = null;
    private static HitBuilders.EventBuilder mEventBuilder = null;
    private static HitBuilders.ScreenViewBuilder mScreenViewBuilder = null;

    /**
     * Creates the builder lazily and takes no lock. On the queued paths it is only reached from
     * TrackerThread.
     */
    private static HitBuilders.EventBuilder getEventBuilder(){
        if(mEventBuilder == null){
            mEventBuilder = new HitBuilders.EventBuilder();
        }
        return mEventBuilder;
    }
    private static HitBuilders.ScreenViewBuilder getScreenViewBuilder(){
        if(mScreenViewBuilder == null){
            mScreenViewBuilder = new HitBuilders.ScreenViewBuilder();
        }
        return mScreenViewBuilder;
    }

    private static void initTracker(){
        if(mTracker == null){
            // The tracker is configured from the R.xml.analytics resource. Advertising ID
            // collection and the app version are set only once, when the tracker is created.
            mTracker = GoogleAnalytics.getInstance(gaContext).newTracker(R.xml.analytics);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.setAppVersion(String.valueOf(VersionInfo.getFullVerString()));
            // Queues the dry-run and log-level setup. On the queued paths this already runs on
            // TrackerThread, so that setup runs after the current runnable finishes.
            initializeTracker();
        }
    }
    /**
     * Makes sure the tracker exists, then rewrites all seven custom dimensions on both builders.
     * Each call therefore re-reads pid, vid, license and guid and replaces the previous label2 and
     * label3.
     */
    private static Tracker getTracker(String label2, String label3){
        initTracker();
        setCustomVar(label2, label3);
        return mTracker;
    }

    /**
     * Sets the tracker's screen name, sends one screen view, and then clears the name. A null name
     * sends nothing. Each getTracker call here runs setCustomVar again, with both labels null.
     */
    public static void trackScreen(String screenName, Uri campaignParams){
        if (screenName == null) return;
        getTracker(null, null).setScreenName(screenName);
        if (campaignParams != null) {
            Log.v(LOG_TAG, "campaign " + campaignParams.toString());
            // The campaign URI string is parsed into campaign fields on the shared screen-view
            // builder before the hit is built.
            getTracker(null, null).send(getScreenViewBuilder().setCampaignParamsFromUrl(campaignParams.toString()).build());
            // The builder is shared, so the campaign fields are reset after sending; otherwise the
            // next screen view would carry the same campaign.
            getScreenViewBuilder().setCampaignParamsFromUrl("");
        } else {
            getTracker(null, null).send(getScreenViewBuilder().build());
        }

        // Clears the screen name so that later event hits sent through the same tracker do not
        // carry this screen.
        getTracker(null, null).setScreenName("");
    }

    public static boolean isEnabled() {
        return gaEnabled;
    }

    private static void initializeTracker() {
        queueToTrackerThreadIfEnabled(new Runnable() {
            @Override
            public void run() {
                // Runs on TrackerThread. Sets dry-run from gaDryRun and sets library logging to
                // verbose, whatever the value of gaDebug.
                GoogleAnalytics.getInstance(gaContext).setDryRun(gaDryRun);
                GoogleAnalytics.getInstance(gaContext).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            }
        });
    }

    private GaTracker() {
    }

    /**
     * Only the first call with a non-null context takes effect, and later calls are ignored even
     * when they pass a different context. Storing the application context keeps no Activity alive,
     * and the thread is started only once.
     */
    public static void setContext(Context context) {
        if (gaContext == null) {
            if (null == context) {
                Log.e(LOG_TAG, "Context cannot be null");
                return;
            }
            gaContext = context.getApplicationContext();

            if (trackerThread == null) {
                trackerThread = new TrackerThread();
                trackerThread.start();
            }
        }
    }


    public static void trackActivityStart(String name){
        trackActivityStart(name, null);
    }

    /**
     * Checks the user's opt-in on the calling thread and returns early if it is off. The name
     * lookup and the sending then run on TrackerThread, and gaEnabled is checked when the work is
     * queued.
     */
    public static void trackActivityStart(final String name, final Uri campaign){
        Log.e(LOG_TAG, "trackActivityStart");
        // Hands gaContext to SharedFileControl before the opt-in preference is read.
        SharedFileControl.setContext(gaContext);

        if(!SharedFileControl.getHelpImproveTMPWP())
            return;

        queueToTrackerThreadIfEnabled(new Runnable() {
            @Override
            public void run() {
                if (autoActivityTracking) {
                    // Unknown activity names give null, so no screen view is sent for them; the
                    // only trace is a log line when gaDebug is on.
                    String screenName = getActivityName(name);
                    if (!TextUtils.isEmpty(screenName)) {
                        Log.e(LOG_TAG, "trackScreen");
                        trackScreen(screenName, campaign);
                    } else {
                        if (gaDebug) Log.e(LOG_TAG, "page: " + name + " is not in tracked page list");
                    }

                    if (gaDebug)
                        Log.v(LOG_TAG, "In Page, pagename = " + getActivityName(name));
                }
            }
        });
    }


    /**
     * Builds the values for the five fixed dimensions. Any empty value is replaced by the literal
     * string "null", so every dimension is set to text. label2 and label3 pass through as given,
     * and may be null.
     */
    private static void setCustomVar(String label2, String label3) {
        String vid = PreferenceHelper.getInstance(gaContext).vid();
        if (TextUtils.isEmpty(vid))
            vid = "null";

        String pid = NetworkJobManager.getInstance(gaContext).pid();
        if (TextUtils.isEmpty(pid))
            pid = "null";

        StringBuffer licenseVersion = new StringBuffer();
        NetworkJobManager jobManagerInstance = NetworkJobManager.getInstance(gaContext);
        // When NetworkJobManager.getInstance returns null, licenseVersion stays empty and the
        // license dimension becomes "null".
        if (jobManagerInstance != null) {
            if(jobManagerInstance.isTrial()){
                licenseVersion.append(LICENSE_FREE);
            }
            else {
                licenseVersion.append(LICENSE_PAID);
                licenseVersion.append("_");
                // Paid licenses are split by activation code type. GK appends "gk" and any other
                // type appends "standalone", giving for example "paid_standalone_valid".
                if (jobManagerInstance.getActivateCodeType() == NetworkJobManager.ActivateCodeType.GK){
                  licenseVersion.append(LICENSE_GK);
                }
                else{
                  licenseVersion.append(LICENSE_SA);
                }
            }
            // Trial and paid licenses both end with the expiry state. A trial that has not expired
            // gives "trial_valid".
            licenseVersion.append("_");

            licenseVersion.append(LicenseManager.isExpired(gaContext) ? LICENSE_EXPIRE : LICENSE_VALID);
        }

        String license = licenseVersion.toString();
        if (TextUtils.isEmpty(license))
            license = "null";

        String guid = GUIDGenerate.guidGenerate(gaContext);
        if (TextUtils.isEmpty(guid))
            guid = "null";

        String version = String.valueOf(VersionInfo.getFullVerString());

        if (gaDebug) Log.v(LOG_TAG, "setCustomVar, pid = " + pid + ", vid = " + vid + ", version = "
                + version + ", license = " + license + ", guid = " + guid);

        // Both builders get identical values, so events and screen views report the same pid, vid,
        // version, license and guid.
        getEventBuilder().setCustomDimension(DIMEN_INDEX_PID, pid)
                .setCustomDimension(DIMEN_INDEX_VID, vid)
                .setCustomDimension(DIMEN_INDEX_VER, version)
                .setCustomDimension(DIMEN_INDEX_LICENSE, license)
                .setCustomDimension(DIMEN_INDEX_GUID, guid)
                .setCustomDimension(DIMEN_INDEX_LABEL2, label2)
                .setCustomDimension(DIMEN_INDEX_LABEL3, label3);

        getScreenViewBuilder().setCustomDimension(DIMEN_INDEX_PID, pid)
                .setCustomDimension(DIMEN_INDEX_VID, vid)
                .setCustomDimension(DIMEN_INDEX_VER, version)
                .setCustomDimension(DIMEN_INDEX_LICENSE, license)
                .setCustomDimension(DIMEN_INDEX_GUID, guid)
                .setCustomDimension(DIMEN_INDEX_LABEL2, label2)
                .setCustomDimension(DIMEN_INDEX_LABEL3, label3);
    }

    /**
     * Returns the mapped screen path, or null when the name is not a key. A null name also returns
     * null.
     */
    private static String getActivityName(String activity) {
        if (activityNameMap.containsKey(activity)) {
            return activityNameMap.get(activity);
        }

        return null;
    }

    /**
     * Queues the send so that the tracker and the shared builders are only touched on
     * TrackerThread. getTracker stamps label2 and label3 as dimensions, while label1 becomes the
     * event label.
     */
    private static void trackEvent(final String category, final String action, final String label1,
                                   final String label2, final String label3, final int value) {
        queueToTrackerThreadIfEnabled(new Runnable() {
            @Override
            public void run() {
                Tracker tracker = getTracker(label2, label3);
                tracker.send(getEventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label1)
                        .setValue(value)
                        .build());
            }
        });
    }

    /**
     * Custom dimension indices that setCustomVar uses on both builders.
     */
    private static final int DIMEN_INDEX_PID = 1;
    private static final int DIMEN_INDEX_VID = 2;
    private static final int DIMEN_INDEX_VER = 3;
    private static final int DIMEN_INDEX_LICENSE = 4;
    private static final int DIMEN_INDEX_GUID = 5;
    private static final int DIMEN_INDEX_LABEL2 = 6;
    private static final int DIMEN_INDEX_LABEL3 = 7;

    /**
     * Ignores type. It checks only the global switch and the user's opt-in, and per-type filtering
     * happens later, in getCategoryName.
     */
    private static boolean isTrackingEnabled(int type) {
        SharedFileControl.setContext(gaContext);
        return gaEnabled && SharedFileControl.getHelpImproveTMPWP();
    }

    /**
     * The first branch that matches wins. For example, type 3 with autoButtonClickTracking true
     * returns "ButtonClick", and with the flag false it returns null.
     */
    private static String getCategoryName(int type){
        if(type == TabChanged && autoTabChangedTracking){
            return TABCHANGED;
        }
        else if(type == Customize && autoCustomizeTracking){
            return CUSTOMIZE;
        }
        else if(type == ButtonClick && autoButtonClickTracking){
            return BUTTONCLICK;
        }
        else if(type == TriggerLaunch && autoTriggerLaunchTracking){
            return TRIGGERLAUNCH;
        }
        else if(type == InstallEvent && autoInstallEventTracking ){
            return INSTALLEVENT;
        }
        else if(type == RealTimeScan && autoRealTimeScanTracking ){
            return REALTIMESCAN;
        }
        else if(type == AccountAction && autoAccountActionTracking ){
            return ACCOUNTACTION;
        }
        else if(type == PurchaseTmms && autoPurchaseTmmsTracking ){
            return PURCHASETMMS;
        }
        else if(type == PurchaseLP && autoPurchaseLPTracking ){
            return PURCHASELP;
        }
        else if(type == E2eF1 && autoLicenseTransferTracking ){
            return E2EF1;
        }
        else if(type == E2eF2 && autoLicenseTransferTracking ){
           return E2EF2;
        }
        else if(type == E2eF3 && autoLicenseTransferTracking ){
            return E2EF3;
        }
        else if(type == Iap && autoIapTracking ){
            return IAP;
        }
        else if(type == Wrs && autoIapWrs ){
            return WRS;
        }
        else if(type == Noti && autoNoti ){
            return Notification;
        }
        else if(type == VPN && autoVPN ) {
            return VPN_NAME;
        }
        else if(type == Public_Wifi_VPN){
            return Public_Wifi_VPN_Name;
        }
        else if (type == Private_Wifi_VPN){
            return Private_Wifi_VPN_Name;
        }
        else if (type == Trust_Wifi){
            return Trust_Wifi_Name;
        }
        else if (type == UnTrust_Wifi){
            return UnTrust_Wifi_Name;
        }
        else if (type == IPSEC_Block){
            return IPSEC_Block_Name;
        }
        else if (type == InAppSurvey){
            return InAppSurvey_Name;
        }
        else if (type == WiFiConnected ){
            return WiFiConnected_Name;
        }
        else if (type == RatingPopup){
            return RatingPopup_Name;
        }

        else if (type == RatingBar){
            return RatingBar_Name;
        }
        else if (type == LicenseTransfer ){
            return LicenseTransfer_Name;
        }
        else if (type == IPSEC_Block_Captive ){
            return IPSEC_Block_Captive_Name;
        }
        else if (type == SSO ){
            return SSO_Name;
        }
        else if (type == WiFiCheck ){
            return WiFiCheck_Name;
        }

        return null;
    }

    /**
     * Drops the event when its type has no enabled category. Otherwise it maps the action to a
     * screen path, logs in debug mode, and queues the send.
     */
    private static void doTrackEvent(int type, String action, String label1, String label2,
                                     String label3, int value) {
        String category = getCategoryName(type);

        if (TextUtils.isEmpty(category)) {
            return;
        }

        // An action that is an activity key, such as "Login", is sent as "/C_Main/Login". Any
        // other action is sent unchanged.
        String cName = getActivityName(action);
        if (TextUtils.isEmpty(cName))
            cName = action;
        action = cName;

        if (gaDebug){
            StringBuilder log = new StringBuilder();
            log.append("In Event, category = ").append(category).append(", action = ").append(action);
            if (!TextUtils.isEmpty(label1))
                log.append(", label1 = ").append(label1);
            if (!TextUtils.isEmpty(label2))
                log.append(", label2 = ").append(label2);
            if (!TextUtils.isEmpty(label3))
                log.append(", label3 = ").append(label3);
            Log.v(LOG_TAG, log.toString());
        }

        trackEvent(category, action, label1, label2, label3, value);
    }

    /**
     * Same as doTrackEvent except that the action is never looked up in activityNameMap, so
     * "Login" is sent as "Login".
     */
    private static void doTrackEventNew(int type, String action, String label1, String label2,
                                        String label3, int value) {
        String category = getCategoryName(type);

        if (TextUtils.isEmpty(category)) {
            return;
        }

        if (gaDebug){
            StringBuilder log = new StringBuilder();
            log.append("In Event, category = ").append(category).append(", action = ").append(action);
            if (!TextUtils.isEmpty(label1))
                log.append(", label1 = ").append(label1);
            if (!TextUtils.isEmpty(label2))
                log.append(", label2 = ").append(label2);
            if (!TextUtils.isEmpty(label3))
                log.append(", label3 = ").append(label3);
            Log.v(LOG_TAG, log.toString());
        }

        trackEvent(category, action, label1, label2, label3, value);

    }

    /**
     * Sends the event with label 1 only, and the action left unmapped.
     */
    public static void trackEventNew(Context context, int type, String action, String label1, int value){
        if (isTrackingEnabled(type))
            doTrackEventNew(type, action, label1, null, null, value);
    }

    /**
     * Sends the event with label 1 only. Labels 2 and 3 are left null.
     */
    public static void trackEvent(Context context, int type, String action, String label1, int value) {
        if (isTrackingEnabled(type))
            doTrackEvent(type, action, label1, null, null, value);
    }

    /**
     * Sends label1 as the event label and label2 as dimension 6, leaving label3 null.
     */
    public static void trackEvent(Context context, int type, String action, String label1, String label2, int value) {
        if (isTrackingEnabled(type))
            doTrackEvent(type, action, label1, label2, null, value);
    }

    /**
     * Sends all three labels. label2 and label3 become custom dimensions 6 and 7 on the event.
     */
    public static void trackEvent(Context context, int type, String action, String label1, String label2, String label3, int value) {
        if (isTrackingEnabled(type))
            doTrackEvent(type, action, label1, label2, label3, value);
    }

    // Work queued here is run one item at a time on the TrackerThread
    private static final LinkedBlockingQueue<Runnable> trackerQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Monitor that every enqueue goes through.
     */
    private static Object lock = new Object();

    /**
     * When gaEnabled is false the runnable is dropped without any log. The queue has no capacity
     * limit, so add does not block.
     */
    private static void queueToTrackerThreadIfEnabled(Runnable runnable) {
        if (isEnabled()) {
            synchronized (lock) {
                trackerQueue.add(runnable);
            }
        }
    }

    /**
     * The only consumer of trackerQueue. Runnables run in the order they were queued, so setup
     * queued by initializeTracker runs before later sends.
     */
    private static class TrackerThread extends Thread {
        TrackerThread() {
            super("TrackerThread");
        }

        @Override
        public void run() {
            // The loop never exits on its own. An interrupt is logged and the loop continues. A
            // RuntimeException thrown by a runnable leaves run and ends the thread, and no later
            // queued work runs after that.
            while (true) {
                try {
                    // take blocks until work is available, so the thread waits idle between hits.
                    Runnable r = trackerQueue.take();
                    r.run();
                } catch(InterruptedException e) {
                    Log.i(LOG_TAG, e.toString());
                }
            }
        }
    }

}
