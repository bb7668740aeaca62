/*
 * Runs the main screen of a Wi-Fi protection VPN client. It shows whether the current network is
 * at risk, lets the user turn the VPN on or off and pick a server region, and hosts the navigation
 * drawer, footer licence hint, rating, survey and upgrade prompts. Broadcast receivers registered
 * on the application context, plus EventBus events, feed network changes, VPN state and licence or
 * credential job results back into the UI. Turning the VPN on runs doVpnStart, the platform VPN
 * consent, certificateCheckBeforeStartVpn and then startYamatoVpnCloudService; turning it off
 * sends a stop command to the same service. VPNViewState, connectedWiFiObj, lastSecurityWiFiResult
 * and bannerStatus are the shared state most methods read and update, and OnVPN only acts once the
 * data-center list has made the server spinner visible.
 */
package com.pelsavio.wifiprotection.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.ProductDetails;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.Login.LoginOIDCActivity;
import com.pelsavio.Login.SetUpAccountPageActivity;
import com.pelsavio.Login.SignInPopupActivity;
import com.pelsavio.Login.TokenManager;
import com.pelsavio.SettingPage.AboutPageActivity;
import com.pelsavio.SettingPage.AccountActivity;
import com.pelsavio.SettingPage.SettingsActivity;
import com.pelsavio.SettingPage.TransferLicenseList;
import com.pelsavio.SettingPage.WiFiListTrustOrUnTrust;
import com.pelsavio.Tutorial.TutorialActivity;
import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.billing.BillingAgent;
import com.pelsavio.billing.BillingReceiver;
import com.pelsavio.billing.PurchaseSucceed;
import com.pelsavio.billing.ResponseHandler;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.license.Notification4License;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.VersionControlBlockActivity;
import com.pelsavio.model.Server;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.TMPWPCheckService;
import com.pelsavio.service.VersionControl;
import com.pelsavio.service.WiFiDetection.SecurityWiFiResult;
import com.pelsavio.service.WiFiDetection.WiFiIssueReportData;
import com.pelsavio.service.WiFiDetection;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.uicomponent.BadgeDrawable;
import com.pelsavio.uicomponent.BannerStatus;
import com.pelsavio.uicomponent.BannerTipView;
import com.pelsavio.uicomponent.ServerLocationSpinner;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EdgeToEdgeHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GMSInfo;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.GoogleAcountOperation;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LottieUtil;
import com.pelsavio.util.Permission;
import com.pelsavio.util.PopupManager;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.YamatoCloudVPN;
import com.pelsavio.vpn.cloud.service.WiFiStateService;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.event.SetAlwaysOnEvent;
import com.pelsavio.wifiprotection.event.VPNStateEvent;
import com.pelsavio.wifiprotection.service.TMPWPWiFiService;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import io.reactivex.rxjava3.core.Observable;

import j$.time.ZoneId;
import j$.util.DesugarTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class TMPWPMainActivity extends AppCompatActivity {
    private static final String TAG = "TMPWPMainActivity";

    /**
     * Broadcast actions for IPsec and firewall failures. WiFiUIBroadcastReceiver handles both,
     * logs them as port 500 problems and sets VPN_METHOD to Integer.MAX_VALUE.
     */
    public static final String IPSEC_ERROR = "com.tmpwp.consumer.ipsec.error";
    public static final String FRIE_WALL_ERROR = "com.tmpwp.consumer.firewall.error";
    /**
     * Public dialog ids for billing errors. billingHandler maps the ResponseHandler message codes
     * 10111, 10222 and 10333 to these three in that order, and onCreateDialog builds each one.
     */
    public static final int DIALOG_BILLING_UNSUPPORT = 1011;
    public static final int DIALOG_BILLING_NOSERVICE = 1012;
    public static final int DIALOG_BILLING_SERVICE_UNREACH = 1013;
    /**
     * Shown by the licence receiver when a licence sync or trial sign-in fails with one of the two
     * error codes it checks.
     */
    public static final int DIALOG_EOL_ERROR = 1009;
    /**
     * Shown from onResume or after a licence sync when the stored licence-change flag is set;
     * isLicensePopupShow keeps it to one showing.
     */
    public static final int LICENSE_CHANGE_POPUP = 1022;
    /**
     * Values for mFromPage and mQueryCredFrom. FROM_EASYACTIVATION marks the flow started by
     * checkEasyActivation, and goTOSigninPopup passes it to the sign-in popup as from_page.
     */
    public static final int FROM_EASYACTIVATION = 4;
    public static final int FROM_LICENSE_CHANGE = 3;

    /**
     * Token and e-mail of the pending easy activation. checkEasyActivation sets them and the
     * credential-query branch of the licence receiver reads them. They are static, so they outlive
     * this activity instance.
     */
    public static String AKAccount;
    public static String AKToken;
    /**
     * Static, so the licence-change dialog appears at most once per process, whichever of onResume
     * or the licence sync reaches it first.
     */
    public static boolean isLicensePopupShow = false;
    /**
     * Private managed-dialog ids; each is built by its own case in onCreateDialog.
     */
    private static final int DIALOG_CANT_CONNECT_VPN_MITM = 201;
    private static final int DIALOG_CANT_CONNECT_VPN_PORT_BLOCK = 202;
    private static final int DIALOG_IPSEC_ERROR = 258;
    private static final int RATING_DIALOG = 259;
    private static final int RECOMMAND_UPGRADE = 743;
    private static final int INCOMPATIBLE_HEADSUP = 746;
    private static final int AVAILABLE_LICENSE_POPUP = 1020;
    private static final int TRANSFER_LICENSE_POPUP = 1019;
    private static final int SWITCH_ACCOUNT_POPUP = 1021;
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 102;
    private static final int PERMISSION_REQUEST_CODE_NOTIFY = 101;
    LottieAnimationView mLottieMap = null;
    LottieUtil mLottieUtil = null;
    /**
     * Shared main-screen handler. It posts the connecting-dots updates from the timer thread, the
     * delayed hiding of the safe bubble, and the VPN status queries of updateVPNStateUI and
     * showPublicWiFiUI.
     */
    private static final Handler handler = new Handler();
    private static final int DIALOG_KNOWN_ISSUE_ANDROID_5_0 = 236;
    /**
     * Request code of the platform VPN consent screen started in doVpnStart. onActivityResult
     * continues the start on RESULT_OK and stops the VPN on RESULT_CANCELED.
     */
    private static final int VPN_REQ_CLOUD_CODE = 2;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns either the live main screen
     * or null.
     */
    private static TMPWPMainActivity mainEntryInstance = null;
    /**
     * Upgrade link from the last recommend_upgrade answer. While it is empty, the upgrade button
     * opens the Play Store web page for this package instead.
     */
    private static String updateUrl = "";

    private RetrofitYamatoTaskImpl retrofitYamatoTask;
    // for connection
    private NetworkJobManager njm;
    private ImageView mPressButton;
    private ImageView mPressButtonHalo;
    private TextView mConnectStatus;
    private TextView mConnectingDots;
    private BannerTipView mBannerTipView;
    private ConstraintLayout mAlarmLayout;
    private ImageView mAlarmPoint;
    private TextView mAlarmBubbleText;
    private SSIDManager ssidManager;
    private TextView mAlarmBubbleTextSafe;
    private PreferenceHelper mPreHelper;
    ServerLocationSpinner mSpinner;
    /**
     * Written on the background thread of onGatewayListRead and read on the main thread in
     * doSpeedTest, hence volatile.
     */
    volatile boolean mIsSpeedtestDone = false;

    // for footer hint
    private TokenManager tokenManager;
    private FrameLayout mFooterHintBar;
    private TextView mFooterHintTitle;
    private TextView mFooterHintOperate;

    // for drawer
    private static final int DIALOG_MAVEN_ERROR = 1023;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    private ImageView mImgSettingDot;

    /**
     * The screen's own record of the VPN state, which can lag the service. The show methods
     * compare against it to skip repeats, and callers reset it to DISABLED to force
     * pressControlAction down its connect branch.
     */
    private VpnStateService.State VPNViewState = VpnStateService.State.STATE_UNKNOWN;
    public SSIDManager.WiFiInfoObject connectedWiFiObj;
    /**
     * Cached answer of getIsMobileMode, refreshed whenever that method runs and when a Wi-Fi check
     * finishes.
     */
    private boolean isMobileMode = false;

    /**
     * Process-wide flag that invokeMavenV2 has succeeded. When it is set, enableMaven and
     * certificateCheckBeforeStartVpn go straight to the certificate download. onDataCenterRead
     * clears it when the stored data-center set changes.
     */
    static boolean isInovkeMarven = false;

    private List<Server> mDcServerList = null;
    private WiFiUIBroadcastReceiver wifiReceiver;
    /**
     * Rows of the issue report. doDetectWiFiAndRefreshView rebuilds it from scratch, getIssueCount
     * counts it and launchIssueReportActivity hands it to IssueActivity.
     */
    private final ArrayList<WiFiIssueReportData> reportDataList = new ArrayList<>();
    /**
     * Keeps the server-maintenance analytics event to one per activity instance, although onStart
     * refetches the maintenance list every time.
     */
    private boolean isSentMaintenanceEvent = false;
    /**
     * Static counter shared by the network callbacks and updateWiFiInfo. A callback only counts
     * while it is 0 or 1 and refreshes from 2 on; for example, the first two connectivity
     * broadcasts raise it to 2 and the third calls updateWiFiInfo. updateWiFiInfo also raises it,
     * and sets it to 2 when it finds no network on its own.
     */
    private static int isUpdateWifiCallAlready = 0;

    private ObjectAnimator haloAnimator;
    private Timer dotsTimer;
    private BroadcastReceiver ssoReceiver;
    /**
     * True only while billingReceiver is registered. Register and unregister check it so each
     * happens only once.
     */
    private boolean isReceiverRegistered = false;
    private boolean isWTPInvoked = false;
    private BroadcastReceiver licenseChangeReceiver = null;
    VersionControlReceiver verControlReceiver;
    /**
     * Step marker of the easy-activation flow. checkEasyActivation sets it, the licence receiver
     * reads it, and the transfer-licence answer resets it to -1.
     */
    int mFromPage = -1;
    int mQueryCredFrom = -1;
    String accountId;
    String deviceId;
    String AkAccount = "";
    String AkCredential = "";
    String AkConsumerAccountID = "";
    /**
     * Set by the easy-activation trial sign-in. It lets the transfer or available-licence dialog
     * open once for that sign-in and is cleared when one of them opens.
     */
    boolean needShowEasyActivationTransfer = false;
    /**
     * Set when the user picks a new region while connected. The disconnect that follows then
     * reconnects instead of showing the off state, and pressControlAction does not pause the SSID
     * for that stop.
     */
    private boolean reconnectAfterServerChange;
    /**
     * Last Wi-Fi check result. It is static, so it survives recreation of the activity, and every
     * network change clears it so that a result is never applied to another network.
     */
    private static SecurityWiFiResult lastSecurityWiFiResult;
    /**
     * Banner flags by index, as this class sets them: 0 location not always allowed, 1 location
     * service off, 2 selected server in maintenance, 3 VPN permission missing, 4 no network.
     * refreshBannerToast shows the first set flag in its order of priority.
     */
    private final BannerStatus bannerStatus = new BannerStatus();
    /**
     * Region code mapped to maintenance data from the last getMaintenanceServerList. Only its keys
     * are used here: to mark regions in the server list, to skip reconnects and to leave regions
     * out of recommendations.
     */
    private Map<String, String> maintenanceRegionMap = new ArrayMap<>();
    /**
     * Keeps the background-service consent dialog to one showing per activity instance.
     */
    private Boolean isFGSRequestShown = false;
    /**
     * True while a WiFiDetection run is in flight. processWiFiCheckResult resets it, so
     * updateWiFiInfo can start another run.
     */
    Boolean inDetection = false;

    /**
     * Cloud type and region of the connection being started. doVpnStart replaces it,
     * startYamatoVpnCloudService sends it, and region-switch broadcasts update its region.
     */
    private YamatoVPNProfile vpnProfile = new YamatoVPNProfile();

    public final String WEB_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
    public final String MARKET_PROTOCAL_PREFIX = "market://details?id=";

    @Override
    protected void onDestroy() {
        // The receivers were registered on the application context, so they outlive the activity
        // unless they are unregistered here. An exception during unregistering is logged rather
        // than crashing the destroy.
        super.onDestroy();
        Log.d(TAG, "onDestroy is invoked");

        // Cleared first so that getInstance no longer hands out this destroyed activity.
        mainEntryInstance = null;
        // Stops the TokenManager created in onCreate.
        tokenManager.stop();
        try {
            if (wifiReceiver != null) {
                BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), wifiReceiver);
                wifiReceiver = null;
            }

            if (ssoReceiver != null) {
                BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), ssoReceiver);
                ssoReceiver = null;
            }

            if (verControlReceiver != null) {
                BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), verControlReceiver);
                verControlReceiver = null;
            }

            if (licenseChangeReceiver != null) {
                BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), licenseChangeReceiver);
                licenseChangeReceiver = null;
            }
            unregisterBillingReceiver();
        } catch (Exception e) {
            Log.d(TAG, "onDestroy: " + e.getMessage());
        }

        // Dismisses any progress dialog still left open by a certificate or licence request.
        ProgressDialogUtil.dismissProgressDlg();
        // Matches the EventBus registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the live main screen, or null before onCreate has run and after onDestroy.
     */
    public static TMPWPMainActivity getInstance() {
        return mainEntryInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content frame already exists before setContentView, so the edge-to-edge insets can
        // be set up first.
        View rootView = findViewById(android.R.id.content);
        EdgeToEdgeHelper.enableEdgeToEdge(this.getWindow(), rootView);

        // Registered early so that VPNStateEvent and SetAlwaysOnEvent reach this screen; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        EventHelper.getInstanse().sendEvent("EV_Screen_MainUI", new Bundle());
        njm = NetworkJobManager.getInstance(this);
        mPreHelper = PreferenceHelper.getInstance(this);
        ssidManager = new SSIDManager(this);
        retrofitYamatoTask = RetrofitYamatoTaskImpl.get(this);
        tokenManager = new TokenManager(this);

        //[Migration] Check migration to show tutorial again
        if (GlobalConstraints.isJPBuild() && mPreHelper.isMigrationFromJP() && !mPreHelper.getHasSeenNewTutorial()) {
            Log.d(TAG,"HasSeenNewTutorial: false => Show Tutorial");

            // JP build migration triggers data migration
            Log.d(TAG,"data migrate");
            ssidManager.migrateFromJP();

            // finish() does not stop this method: the rest of onCreate still runs on the finishing
            // instance, which is why the launch counter below checks isFinishing.
            Intent tutorialIntent = new Intent(this, TutorialActivity.class);
            startActivity(tutorialIntent);
            finish();
        }

        // Init server list
        ServerListHelper.init(this, false);

        // Attribution setup and the remote-config fetch run on their own thread, and nothing later
        // in onCreate waits for them.
        new Thread(() -> {
            // init appsflyer to track the campaign conversions
            if (GlobalConstraints.isJPBuild()) {
                // The AppsFlyer listener only logs the conversion and attribution data it
                // receives.
                AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        for (String attrName : conversionData.keySet())
                            Log.d("AppsFlyerLib", "attribute: " + attrName + " = " + conversionData.get(attrName));
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        Log.d("AppsFlyerLib", "error getting conversion data: " + errorMessage);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> attributionData) {
                        for (String attrName : attributionData.keySet())
                            Log.d("AppsFlyerLib", "attribute: " + attrName + " = " + attributionData.get(attrName));
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        Log.d("AppsFlyerLib", "error onAttributionFailure : " + errorMessage);
                    }
                };
                AppsFlyerLib.getInstance().init(getString(R.string.apps_flyer_key), conversionListener, getApplicationContext());
                AppsFlyerLib.getInstance().start(this.getApplication(), getString(R.string.apps_flyer_key));
                AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
            }

            // fetch RemoteConfig for Firebase modules
            mPreHelper.fetchRemoteConfig();
        }).start();

        // Each start of the main screen counts as a launch for the rating popup, but not the one
        // that finishes to show the tutorial: the main screen that the tutorial opens counts it.
        if (!isFinishing()) {
            SharedFileControl.setAppLaunchTimes(SharedFileControl.getAppLaunchTimes() + 1);
        }
        // The rating popup is considered only for a full licence that has not expired.
        if (njm.isUnexpiredFullLicense()) {
            PopupManager.showRating(this);
        }

        // The expiry alarms follow the stored licence; without a stored expiry there is none to set.
        if (!TextUtils.isEmpty(njm.getExpireDate())) {
            Notification4License.setNotification(this, Notification4License.MODE_RUDE);
        }

        // show cross promotion
        PopupManager.showCrossPromotion(this, 2);

        // Published before setContentView, so other components can reach the screen through
        // getInstance during the rest of setup.
        mainEntryInstance = this;

        // Must come before findViews and refreshFooterViews, which look up views in this layout.
        setContentView(R.layout.tmpwp_main_5_drawer);

        // In store builds, an in-app purchase that has not completed is checked again on every
        // start of the screen.
        if (((GlobalConstraints.isfromGlobalmarket() == true || GlobalConstraints.isIsfromjpandroidmarket() == true ))) {
            if (!BillingAgent.isAllIapCompleted()) {
                Log.e(TAG, "Latest IAP is not completed, check the result again ...");
                BillingAgent.initIAP(true,false);
            }
        }

        Utils.requestPortraitForPhoneOnly(this);

        // register IAP Listener
        registerBillingReceiver();
        // Listens for licence, credential and seat job results. The jobs below are recorded with
        // JobIdManager.addJobId so this receiver accepts their answers.
        registerLicenseChangeReceiver();
        JobIdManager.addJobId(this, LicenseManager.getLicense(getApplicationContext()));

        // A signed-in user refreshes transfer licences, account info and the token; otherwise the
        // app looks for SSO credentials through checkSSO.
        if (njm.isLogin()) {
            JobIdManager.addJobId(this, njm.QueryTransferLicensesbyCAID(false, mPreHelper.getConsumerAccountID()));
            JobIdManager.addJobId(this, njm.QueryAccountInfoByConsumerAccountID(false, mPreHelper.getConsumerAccountID(),
                    AuthStateManager.getInstance(this).getCurrent().getAccessToken()));
            tokenManager.checkToken();
        } else {
            // Check SSO credentials
            checkSSO();
        }

        // Initial UI
        findViews();

        SharedFileControl.setContext(getApplicationContext());

        // register BroadcastReceiver wiil wifi status change when UI is in front
        registerWiFiUIBroadcastReceiver();

        // start register to GCM
        new Thread(() -> {
            // Registration runs when Play services is available, no Google account is required or
            // one exists, and the manager says it is due. Failing that, it still runs when FCM
            // registration was never recorded.
            if (GMSInfo.isGMSSupport(TMPWPMainActivity.this)
                    && (!GoogleAcountOperation.isGoogleAccountNeededForGCM(TMPWPMainActivity.this)
                    || GoogleAcountOperation.checkGoogleAccount(TMPWPMainActivity.this))
                    && njm.isNeedToRegisterGCM()) {
                Log.i(TAG, "startRegisterToGCM");
                njm.startRegisterToFCM(false);
            } else if (!mPreHelper.isFCMRegister()) {
                Log.i(TAG, "startRegisterToGCM");
                njm.startRegisterToFCM(false);
            }
        }).start();

        // Runs one second after onCreate on the main looper: screen analytics, footer refresh, the
        // one-time automatic-VPN prompt and the version check.
        new Handler(Looper.getMainLooper()).postDelayed(()->{
            // send GA event to EventHelper for google analytics
            EventHelper.getInstanse().sendScreenName(this,"Main UI");
            refreshFooterViews();
            // The automatic-VPN prompt is shown once. Its flag is cleared only when the prompt
            // actually starts, so a launch skipped for the JP migration still gets it later.
            if (SharedFileControl.askAutoVPNDialog()) {
                if (GlobalConstraints.isJPBuild() && mPreHelper.isMigrationFromJP() && !mPreHelper.getHasSeenNewTutorial()) {
                    Log.d(TAG,"isJPBuild: true isMigrationFromJP: true HasSeenNewTutorial: false => Skip first Ask VPN");
                } else {
                    Intent autoVPNFirstAsk = new Intent(this, AutomaticVPNFirstAsk.class);
                    startActivity(autoVPNFirstAsk);
                    SharedFileControl.setAskAutoVPNDialog(false);
                }
            }

            // do version control's check
            versionControlAction();
        }, 1000 /* 1s */);

        // A fresh start, as opposed to a recreation, clears any paused SSID so automatic
        // protection applies again.
        if (savedInstanceState == null) {
            TMPWPApplication.PAUSED_SSID = null;
        }

        // Go to permission UI if there is no permission
        if (getIntent().getBooleanExtra("NEED_SHOW_PERMISSION", false)) {
            GoToPermissionUI();
        }

        // Loads the data-center list. The spinner becomes visible only once the list is read, and
        // OnVPN checks that before it acts.
        downloadDCList();
    }

    /**
     * Registers for the credential query result, then queries the credentials of the client
     * token, if there is one. Only the succ action with a non-empty JSON array stores a list.
     */
    private void checkSSO() {
        // Handles the answer of GetCredentialByClienToken. A success with a non-empty array stores
        // the raw JSON; an empty array or the error action clears the stored list; malformed JSON
        // leaves the stored list unchanged.
        ssoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive action " + intent.getAction());
                String result;

                if(intent.getAction().equals("com.pelsavio.GetCredentialByClienToken.succ")) {
                    JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                    if(jobResult == null)
                        return;
                    result = (String) jobResult.result;
                    try {
                        JSONArray j = new JSONArray(result);
                        if (j.length() > 0)
                            SharedFileControl.setCredentiaList(result);
                        else
                            SharedFileControl.setCredentiaList(null);
                    } catch (JSONException e) {
                        Log.d(TAG,"server returned wrong json format");
                    }
                } else {
                    SharedFileControl.setCredentiaList(null);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.erro");
        filter.addCategory(getPackageName());
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), ssoReceiver, filter, true);
        /**
         * Get Ak's credential if have.
         */
        String clientToken = SsoUtils.getClientToken(getApplicationContext());
        // Without a client token no query is sent, and the receiver simply stays idle until
        // onDestroy removes it.
        if (!TextUtils.isEmpty(clientToken)) {
            njm.GetCredentialByClienToken(false, clientToken);
        }
    }

    /**
     * Opens account setup with oot set whenever setup is not yet marked complete. It is called
     * from every onResume, so the setup screen keeps coming back until setup completes.
     */
    private void checkWhetherNeedShowSetupAccount() {
        boolean isShow = mPreHelper.isSetupAccountCompleted();
        Log.d(TAG, "Check show setup account:" + isShow);
        if (!isShow) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "OpenFromCompletePurchaseDialog");
            EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);
            Intent intent = new Intent(this, SetUpAccountPageActivity.class);
            intent.putExtra("oot", true);
            startActivity(intent);
        }
    }

    /**
     * Opens the sign-in popup prefilled with the stored e-mail and marked as coming from easy
     * activation. The credential receiver uses it when the credential list is empty or unreadable.
     */
    public void goTOSigninPopup() {
        ProgressDialogUtil.dismissProgressDlg();
        Intent intent = new Intent(this, SignInPopupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("sign_in", true);
        bundle.putString("account", njm.prefillEmail());

        bundle.putInt("from_page", TMPWPMainActivity.FROM_EASYACTIVATION);
        intent.putExtras(bundle);
        startActivityForResult(intent, 2001);
    }

    /**
     * Starts a re-authentication sign-in after the licence-change dialog. from_page 105 is the
     * same value that the drawer's account and settings entries pass.
     */
    public void goTOSigninPopupByLicenseChange() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "OpenLicenceChangeOrDowngrade");
        EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);
        Intent intent = new Intent(this, LoginOIDCActivity.class);
        intent.putExtra("from_page", 105);
        intent.putExtra("reauth", true);
        startActivity(intent);
    }

    /**
     * Consumes a stored easy-activation token once. The token is cleared before the network check,
     * so without a network it is dropped. With a prefilled e-mail, mFromPage becomes
     * FROM_EASYACTIVATION and the credential query starts; its answer arrives in the licence
     * receiver.
     */
    private void checkEasyActivation() {
        String str = SharedFileControl.getEasyActivation();
        if(!TextUtils.isEmpty(str)) {
            AKToken = str;
            AKAccount = njm.prefillEmail();
            SharedFileControl.setEasyActivation("");

            if (!Utils.isNetAvailable(this))
                return;

            if (!TextUtils.isEmpty(AKAccount)) {
                mFromPage = FROM_EASYACTIVATION;
                Log.d(TAG,"From easy activation");
                JobIdManager.addJobId(this, njm.QueryCredentialFromMainUI(false, AKToken));
            }
        }
    }

    /**
     * Marks the pending credential answer as belonging to easy activation, but only when
     * checkEasyActivation actually started a query.
     */
    private void doEasyActivation() {
        if(mFromPage == FROM_EASYACTIVATION) {
            mQueryCredFrom = FROM_EASYACTIVATION;
        }
    }

    /**
     * Runs on every onStart and onNewIntent, so a token stored while the screen was hidden is
     * picked up on return.
     */
    private void easyActivation() {
        checkEasyActivation();
        doEasyActivation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "onStart is invoke");

        // Refreshes the in-app survey state before onResume decides whether to show a survey.
        InAppSurveyManager.checkExpire();
        InAppSurveyManager.updateSurveyFrom();
        InAppSurveyManager.doInAppSurveyRuleInit(getApplicationContext());

        easyActivation();

        // updateWiFiInfo reads this flag and skips detection while the screen is not in front;
        // onStop clears it.
        TMPWPApplication.isTMPWPMainInForeground = true;

        // get maintenance server list
        getMaintenanceServerList();

        // get support region for secure dns
        getSupportSecureDnsRegionList();

        // The settings dot in the drawer shows while a new feature is highlighted and ad blocking
        // is off. Tapping Settings clears the highlight.
        if (mImgSettingDot != null)
            mImgSettingDot.setVisibility(
                    mPreHelper.highlightNewFeature() && !PreferenceUtils.isAdBlockEnabled(this) ?
                            View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume is invoke");

        // Refreshes the analytics user properties for the licence and feature state on every
        // resume.
        trackFeatureActivatedForThisSession(LicenseManager.isExpired(this, false));

        if (mPreHelper.getLicenseChange()&& !isLicensePopupShow){
            showDialogWrapper(LICENSE_CHANGE_POPUP);
            isLicensePopupShow = true;
        }

        // show the one Inapp Survey
        ShowInAppSurveySlient();

        // Show create account immediately if setup account isn't completed
        checkWhetherNeedShowSetupAccount();

        checkPermission();

        // The message id is the device uid followed by the current time in milliseconds; for
        // example, uid abc at 1700 ms gives abc1700, so each resume sends a distinct id.
        String messageId = String.valueOf(System.currentTimeMillis());
        Log.i(TAG, "start GetPmacMessage ID: " + (mPreHelper.uid() + messageId));
        njm.startGetPmacMessage(false, (mPreHelper.uid()+messageId));

        // On an always-on network the risk bubbles and the dot are hidden, since protection there
        // is switched on automatically.
        if (connectedWiFiObj != null && connectedWiFiObj.ssid != null && ssidManager.isSSIDExistInAlwaysOnList(connectedWiFiObj.ssid)) {
            hideAllBubbles(true);
        }

        // The drawer icon is the BadgeDrawable set in findViews. Its badge follows the same rule
        // as the settings dot.
        if (toggle.getDrawerArrowDrawable() instanceof BadgeDrawable) {
            ((BadgeDrawable) toggle.getDrawerArrowDrawable()).showBadge(
                    mPreHelper.highlightNewFeature() && !PreferenceUtils.isAdBlockEnabled(this)
            );
        }

        findViewById(R.id.img_highlight_auto_region).setVisibility(
                SharedFileControl.getNeedHighlightAutoRegion() ? View.VISIBLE : View.GONE);

        // The SSS icon is set up only after the first automatic-VPN prompt has been dealt with.
        if (GlobalConstraints.isSupportSSS() && !SharedFileControl.askAutoVPNDialog()) {
            initSSSBoy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Listens for network and VPN state from the VPN layer and for the two port errors. It is
     * registered on the application context and removed in onDestroy.
     */
    private void registerWiFiUIBroadcastReceiver() {
        wifiReceiver = new WiFiUIBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION");
        filter.addAction("com.pelsavio.vpn.cloud.VPN_STATE_ACTION");

        filter.addAction(IPSEC_ERROR);
        filter.addAction(FRIE_WALL_ERROR);

        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), wifiReceiver, filter, true);
    }

    /**
     * Turns network, VPN-state and port-error broadcasts into updates of connectedWiFiObj,
     * bannerStatus, the VPN controls and the risk bubbles.
     */
    private class WiFiUIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                Log.d(TAG, "WiFiUIBroadcastReceiver receive action: " + action);
                Log.d(TAG, "WiFiUIBroadcastReceiver receive extras: " + Utils.dumpBundle2String(intent.getExtras()));

                // On mobile data, a finished check gets a made-up result marked successful and
                // encrypted, so the calm path of doDetectWiFiAndRefreshView runs. On Wi-Fi the
                // stored detection result is used, with the SSID and BSSID of the current network
                // put into it.
                if (action.equals("com.pelsavio.wifiprotection.service.WIFI_CHECK_FINISH")) {
                    if (intent.getBooleanExtra("isMobile", false)) {
                        SecurityWiFiResult securityWiFiResult = new SecurityWiFiResult();
                        securityWiFiResult.bssid = "Mobile";
                        securityWiFiResult.ssid = "Cellular Connection";
                        securityWiFiResult.isCaptive = false;
                        securityWiFiResult.isFakeCaptive = false;
                        securityWiFiResult.isSuccessful = true;
                        securityWiFiResult.isIPSecPort = false;
                        securityWiFiResult.isSSLStrip = false;
                        securityWiFiResult.isWiFiEncrypted = 1;
                        securityWiFiResult.isWiFiRiskWithoutUnknownWiFi = false;
                        processWiFiCheckResult(securityWiFiResult);
                    } else {
                        String detectionResultJsonStr = mPreHelper.getLastWiFiDetectionResult();
                        SecurityWiFiResult securityWiFiResult = SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(detectionResultJsonStr);
                        if(connectedWiFiObj != null) {
                            securityWiFiResult.ssid = connectedWiFiObj.ssid;
                            securityWiFiResult.bssid = connectedWiFiObj.bssid;
                        }

                        processWiFiCheckResult(securityWiFiResult);
                    }

                    isMobileMode = (connectedWiFiObj != null && connectedWiFiObj.isMobile());
                }


                if (action.equals("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION")) {
                    // Any network change drops the old detection result, so it is never shown for
                    // the new network.
                    lastSecurityWiFiResult = null;
                    int type = intent.getIntExtra("com.pelsavio.vpn.cloud.NETWORK_TYPE", -1);

                    // Going by the extras each branch reads, type 1 carries Wi-Fi details and type
                    // 2 carries mobile-data connectivity.
                    if (type == 1) {
                        boolean wifiConnectivity = intent.getBooleanExtra("com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY", false);
                        String BSSID = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
                        String SSID = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
                        int authType = intent.getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);

                        // A pause set by the user lasts only while the same SSID stays connected.
                        if(!TextUtils.equals(SSID, TMPWPApplication.PAUSED_SSID))
                            TMPWPApplication.PAUSED_SSID = null;

                        if (wifiConnectivity) {
                            // Clears the no-network banner flag now that there is connectivity.
                            bannerStatus.updateStatus(4, false);
                            Log.d(TAG, "UI Connectivity == true");
                            Log.d(TAG, " getOnetimeProtection " + TMPWPPrefUtils.getOnetimeProtectionSSID(context));
                            Log.d(TAG, " getOnetimeProtection " + TMPWPPrefUtils.getOnetimeProtection(context));
                            connectedWiFiObj = new SSIDManager.WiFiInfoObject(SSID, BSSID, authType);
                            Log.d(TAG, "UI Connectivity == true, SSID:" + connectedWiFiObj.ssid + " BSSID:" + connectedWiFiObj.bssid + " auth:" + connectedWiFiObj.authType);
                            Log.d(TAG, "isUpdateWifiCallAlready:" + isUpdateWifiCallAlready);
                            // Early callbacks are only counted; later ones refresh the WiFi info
                            if (isUpdateWifiCallAlready > 1) {
                                updateWiFiInfo(true);
                            } else {
                                isUpdateWifiCallAlready++;
                            }
                        } else {
                            // Losing the Wi-Fi link counts as having no network only when no other
                            // network is available either.
                            if (!Utils.isNetAvailable(context)) {
                                Log.d(TAG, "NETWORK_WIFI_CONNECTIVITY UI Connectivity == false");
                                connectedWiFiObj = null;
                                lastSecurityWiFiResult = null;

                                showNoWifiUI();
                            }
                        }
                    } else if (type == 2) {
                        // Moving to mobile data always ends any Wi-Fi pause.
                        TMPWPApplication.PAUSED_SSID = null;
                        boolean mobileConnectivity = intent.getBooleanExtra("com.pelsavio.vpn.cloud.NETWORK_MOBILE_CONNECTIVITY", false);

                        if (mobileConnectivity) {
                            bannerStatus.updateStatus(4, false);
                            connectedWiFiObj = SSIDManager.WiFiInfoObject.getMobileInfoObject();
                            Log.d(TAG, "UI Connectivity == true, SSID:" + connectedWiFiObj.ssid + " BSSID:" + connectedWiFiObj.bssid + " auth:" + connectedWiFiObj.authType);
                            Log.d(TAG, "isUpdateWifiCallAlready:" + isUpdateWifiCallAlready);
                            // Early callbacks are only counted; later ones refresh the WiFi info
                            if (isUpdateWifiCallAlready > 1) {
                                updateWiFiInfo(true);
                            } else {
                                isUpdateWifiCallAlready++;
                            }
                        } else {
                            if (!Utils.isNetAvailable(context)) {
                                Log.d(TAG, "NETWORK_TYPE_MOBILE UI Connectivity == false");
                                connectedWiFiObj = null;
                                showNoWifiUI();
                            }
                        }
                    } else {
                        //unknown network
                        Log.d(TAG, "network type : " + type);
                    }
                } else if (action.equals("com.pelsavio.vpn.cloud.VPN_STATE_ACTION")) {
                    int state = intent.getIntExtra("VPN_STATE", -1);
                    int errorCode = intent.getIntExtra("VPN_ERROR_CODE", -1);
                    boolean isSwitchRegion = intent.getBooleanExtra("VPN_IS_SWITCH_REGION", false);
                    String region = intent.getStringExtra("VPN_REGION");

                    Log.d(TAG, "VPN_STATE_ACTION : " + state);
                    Log.d(TAG, "vpnErrorCode : " + errorCode);
                    Log.d(TAG, "vpnRegion : " + region);

                    // When the service switched region on its own, the spinner, the saved gateway
                    // and the profile all follow the region it reports.
                    if (isSwitchRegion) {
                        mSpinner.setSelectedServerCode(region);
                        String currentRegion = mSpinner.getSelectedServerCode();
                        mPreHelper.setManualGateway(currentRegion);
						vpnProfile.region = region;
                    }

                    // State 17 is logged as connected and 18 as disconnected, and 20 starts the
                    // connecting animation; any other state is ignored.
                    if (state == 17) {
                        TMPWPWiFiService.isVPNConnected = true;
                        Log.d(TAG, "VPN_CONNECTED");

                        if (isSwitchRegion) {
                            SharedFileControl.setShowSwitchRegion(true);
                        }
                        showVPNOn();

                    } else if (state == 18) {
                        Log.d(TAG, "VPN_DISCONNECTED");
                        TMPWPWiFiService.isVPNConnected = false;

                        // Second half of a region change: onActivityResult set the flag and turned
                        // the VPN off. This disconnect resets the view state, marks the start as
                        // user-initiated and calls pressControlAction, which now takes its connect
                        // branch for the new region.
                        if (reconnectAfterServerChange) {
                            /* Reset the UI state so pressControlAction reconnects. */
                            VPNViewState = VpnStateService.State.DISABLED;
                            TMPWPApplication.VPN_METHOD = 1;
                            pressControlAction();
                            reconnectAfterServerChange = false;
                        } else {
                            updateUIOff(true);
                        }
                    } else if (state == 20) {
                        showVPNConnecting();
                    }
                } else if (action.equals(IPSEC_ERROR)) {
                    Log.d(TAG, "IPSEC_ERROR for port 500");

                    // Skip the IPSEC_ERROR handling for JP build.
                    if(GlobalConstraints.isJPBuild()){
                        Log.d(TAG,"skip IPSEC_ERROR popup for JP build");
                        return;
                    }
                    connectedWiFiObj = new SSIDManager.WiFiInfoObject();
                    if (connectedWiFiObj != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "IPSecBlocked_WiFi");
                        if (connectedWiFiObj.ssid != null) {
                            bundle.putString("ssid", connectedWiFiObj.ssid);
                        }
                        if (connectedWiFiObj.bssid != null) {
                            bundle.putString("bssid", connectedWiFiObj.bssid);
                        }

                        if (connectedWiFiObj.authType != 50)
                            bundle.putString("isSecure", "0");
                        else
                            bundle.putString("isSecure", "1");
                        EventHelper.getInstanse().sendEvent("EV_WiFi_Connect", bundle);
                    }

                    TMPWPApplication.VPN_METHOD = Integer.MAX_VALUE; // IPSEC port error
                    // Also files an automatic feedback report of type IPSecPort.
                    AutoFeedbackModule.getInstance().sendFeedbackWithType("IPSecPort");
                } else if (action.equals(FRIE_WALL_ERROR)) {
                    Log.d(TAG, "FRIE_WALL_ERROR for port 500");

                    if (connectedWiFiObj != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "IPSecBlocked_Network_detect_fail");
                        if (connectedWiFiObj.ssid != null) {
                            bundle.putString("ssid", connectedWiFiObj.ssid);
                        }
                        if (connectedWiFiObj.bssid != null) {
                            bundle.putString("bssid", connectedWiFiObj.bssid);
                        }

                        if (connectedWiFiObj.authType != 50)
                            bundle.putString("isSecure", "0");
                        else
                            bundle.putString("isSecure", "1");
                        EventHelper.getInstanse().sendEvent("EV_WiFi_Connect", bundle);
                    }
                    // Only a VPN that was turned on manually from the main screen is turned off
                    // here.
                    if (TMPWPApplication.isTMPWPMainManually()) {
                        OffVPN(true, 29);
                    }

                    TMPWPApplication.VPN_METHOD = Integer.MAX_VALUE; // IPSEC port error
                }
            }
        }
    }

    /**
     * Always check permissions, including location permission and VPN permission
     * and when everything is okay, we start FGS services.
     */
    private void checkPermission() {
        Log.d(TAG, "checkPermission");

        // Sets the three permission banner flags, then decides on the background services, then
        // refreshes the banner and the network state.
        boolean hasLocationServicePermission = Permission.checkLocationServicePermission(this);
        boolean isAlwaysAllowLocation = Permission.checkLocationAllowAllTheTimePermission(this);
        boolean hasVPNPermission = Permission.checkVPNPermission(this);

        bannerStatus.updateStatus(1, !hasLocationServicePermission);
        bannerStatus.updateStatus(0, !isAlwaysAllowLocation);
        bannerStatus.updateStatus(3, !hasVPNPermission);

        // Any missing permission withdraws the stored consent for the background services, so
        // consent is asked again once everything is granted.
        if (!hasLocationServicePermission || !isAlwaysAllowLocation || !hasVPNPermission) {
            mPreHelper.setUserAllowFGS(false);
        } else if (!isFGSRequestShown && !isAllFGSStarted()) {
            if(mPreHelper != null && mPreHelper.getUserAllowFGS()){
                startFGSServices();//No need to show dialog again, user already allows it.
            } else if( mPreHelper != null && !mPreHelper.getUserAllowFGS()) {
                isFGSRequestShown = true;
                // Ask the user before starting the foreground services
                displayFGSDialog();
            }
        }

        // doVpnResumeInit runs after the flags above, because it reads the location banner flags
        // they set.
        refreshBannerToast();
        doVpnResumeInit();
    }

    /**
     * Builds the issue report for a check result and updates bubbles and VPN state. There are
     * three cases: a real captive portal, a passed check, and risks found or an inconclusive
     * check. Each case fills reportDataList again from empty.
     */
    private void doDetectWiFiAndRefreshView(SSIDManager.WiFiInfoObject wifiInfo, SecurityWiFiResult securityWiFiResult) {
        // Without an unexpired full licence the VPN is stopped before any result is shown.
        if (!LicenseManager.isUnexpiredFullLicense(this)) {
            /**
             * Turn off the VPN connection
             **/
            OffVPN(true, 30);
        }
        // Rebuilt each time, so rows from an earlier network never remain.
        reportDataList.clear();

        // A real captive portal means the man-in-the-middle check could not complete, which counts
        // as one issue. An open or weak network adds a second one.
        if (securityWiFiResult.isCaptive && !securityWiFiResult.isFakeCaptive) {
            bannerStatus.updateStatus(4, !Utils.isNetAvailable(this));
            // Show the banner when there is no network
            if (bannerStatus.getStatus(4)) {
                refreshBannerToast();
            }

            // Encrypted network behind a captive portal: one incomplete-check row and one fine
            // row, with every bubble hidden.
            if (securityWiFiResult.isWiFiEncrypted == 1) {
                WiFiIssueReportData data = new WiFiIssueReportData(
                        R.string.wifi_detect_middle_attack_not_complete,
                        R.string.wifi_detect_internet_issue_when_vpn_on,
                        2);
                reportDataList.add(data);

                data = new WiFiIssueReportData(
                        R.string.wifi_detect_encryption_fine,
                        -1,
                        0);
                reportDataList.add(data);
                hideAllBubbles(true);
            } else {
                WiFiIssueReportData data = new WiFiIssueReportData(
                        R.string.wifi_detect_middle_attack_not_complete,
                        R.string.wifi_detect_internet_issue_when_vpn_on,
                        2);
                reportDataList.add(data);

                // Starts at 1 for the incomplete check. For example, a captive portal on an open
                // network, with isWiFiEncrypted 0, gives 2.
                int wifiRiskCount = 1;
                if (securityWiFiResult.isWiFiEncrypted == 0) {
                    data = new WiFiIssueReportData(
                            R.string.wifi_detect_encryption_found,
                            R.string.wifi_detect_password_issue_when_vpn_on,
                            1);
                    reportDataList.add(data);
                    wifiRiskCount++;
                } else if (securityWiFiResult.isWiFiEncrypted == 3) {
                    data = new WiFiIssueReportData(
                            R.string.wifi_detect_encryption_weak,
                            R.string.wifi_detect_password_issue_when_vpn_on,
                            1);
                    reportDataList.add(data);
                    wifiRiskCount++;
                }
                showIssueBubble(wifiRiskCount);
                showUnSecurityWifiTopInList(1, isSSIDExistInAlwaysOnList(wifiInfo));
            }
        } else if (securityWiFiResult.isSuccessful) {
            // The check passed: both rows are fine, and what follows only decides the VPN action
            // from the SSID lists.
            WiFiIssueReportData data = new WiFiIssueReportData(
                    R.string.wifi_detect_middle_attack_fine,
                    -1,
                    0);
            reportDataList.add(data);
            data = new WiFiIssueReportData(
                    R.string.wifi_detect_encryption_fine,
                    -1,
                    0);
            reportDataList.add(data);

            /*
              Change wifi state, if connected wifi is mobile data.
             */
            if ("Mobile".equals(securityWiFiResult.bssid)) {
                /*
                  Safe and hide wifi risk number icon as always if it's mobile data.
                 */
                hideAllBubbles(true);
            } else {
                /*
                  Safe
                 */
                showSafeBubble(R.string.wifi_detect_status_not_found);
            }

            /*
              Setting alarm layout.
             */
            mAlarmLayout.setEnabled(false);

            // Always-on and not paused shows the public-network UI, which may turn the VPN on;
            // always-off stops the VPN; otherwise a full licence just shows the current VPN state.
            if (isSSIDExistInAlwaysOnList(wifiInfo)) {
                Log.e(TAG, "isSSIDExistInAlwaysOnList " + wifiInfo.ssid);
                if(!TextUtils.equals(wifiInfo.ssid, TMPWPApplication.PAUSED_SSID)) {
                    Log.e(TAG, "no expired and not paused");
                    showPublicWiFiUI();
                }
            } else if (isSSIDExistInAlwaysOffList(wifiInfo)) {
                Log.e(TAG, "isSSIDExistInAlwaysOffList " + wifiInfo.ssid);

                //try to turn off the vpn connection here
                OffVPN(true, 0);
                updateVPNStateUI();
            } else if(LicenseManager.isUnexpiredFullLicense(TMPWPMainActivity.this)) {
                updateVPNStateUI();
            }
        } else {
            // Each finding adds a row and counts one risk. For example, SSL stripping on an open
            // network gives 2; with the VPN connected the bubble still says protection is on
            // instead of showing 2.
            int wifiRiskCount = 0;
            if(securityWiFiResult.isSSLStrip || securityWiFiResult.isFakeCaptive) {
                WiFiIssueReportData data = new WiFiIssueReportData(
                        R.string.wifi_detect_middle_attack_found,
                        R.string.wifi_detect_internet_issue_when_vpn_on,
                        1);
                reportDataList.add(data);
                wifiRiskCount++;
            }

            if (securityWiFiResult.isWiFiEncrypted == 0) {
                WiFiIssueReportData data = new WiFiIssueReportData(
                        R.string.wifi_detect_encryption_found,
                        R.string.wifi_detect_password_issue_when_vpn_on,
                        1);
                reportDataList.add(data);
                wifiRiskCount++;
            } else if (securityWiFiResult.isWiFiEncrypted == 3) {
                WiFiIssueReportData data = new WiFiIssueReportData(
                        R.string.wifi_detect_encryption_weak,
                        R.string.wifi_detect_password_issue_when_vpn_on,
                        1);
                reportDataList.add(data);
                wifiRiskCount++;
            }

            if (wifiRiskCount > 0) {
                if (VPNViewState.isConnected()) {
                    showSafeBubble(R.string.protection_on);
                } else {
                    /*
                      Showing wifi risk number icon and change top info layout in list if it's not safe.
                     */
                    showIssueBubble(wifiRiskCount);
                }
            } else {
                /*
                  Safe and hide wifi risk number icon as always when it's safe.
                */
                if (Permission.checkLocationServiceAndLocationPermission(getApplicationContext()) || !securityWiFiResult.bssid.equals("02:00:00:00:00:00")) {
                    // Without location access the platform reports the placeholder BSSID
                    // 02:00:00:00:00:00, so the safe bubble appears only with location access or a
                    // real BSSID.
                    showSafeBubble(R.string.wifi_detect_status_not_found);
                }
            }

            if (isSSIDExistInAlwaysOnList(wifiInfo)) {
                Log.d(TAG, wifiInfo.ssid + "is in SSID AlwaysOnList");
                showUnSecurityWifiTopInList(3, true);
                if(!TextUtils.equals(wifiInfo.ssid, TMPWPApplication.PAUSED_SSID)) {
                    showPublicWiFiUI();
                }

            } else {
                /**
                 * If support PERMISSION_ACCESS_BACKGROUND_LOCATION, but not allow all the time (not allow for API 30 below)
                 * 1. Can not get the SSID and BSSID
                 * 2. unable to automatically turn on/off VPN service
                 * Using default to turn on/off manually
                 */
                showUnSecurityWifiTopInList(4,false);
                // Automatic protection for a network outside the always-on list needs background
                // location and a real BSSID. Without either, only the current VPN state is shown.
                if (Permission.checkLocationAllowAllTheTimePermission(getApplicationContext()) && ((!securityWiFiResult.bssid.equals("02:00:00:00:00:00")))) {
                    if (TMPWPPrefUtils.getSettingsAutoWiFiProtection(this) && !TextUtils.equals(wifiInfo.ssid, TMPWPApplication.PAUSED_SSID)) {
                        showPublicWiFiUI();
                    } else {
                        updateVPNStateUI();
                    }
                } else {
                    updateVPNStateUI();
                }
            }
        }

    }

    /**
     * Fills connectedWiFiObj when it is missing or has no SSID, then either starts a Wi-Fi check
     * or shows the no-network state. The check is skipped while a location banner is up, because
     * the SSID and BSSID cannot be read then.
     */
    private void doVpnResumeInit() {
        Log.e(TAG, "doVpnResumeInit");

        if (connectedWiFiObj == null)
            connectedWiFiObj = WiFiHelper.getCurrentWiFi(getApplicationContext());

        if (connectedWiFiObj != null && connectedWiFiObj.ssid == null)
            connectedWiFiObj = WiFiHelper.getCurrentWiFi(getApplicationContext());

        if (lastSecurityWiFiResult != null) {
            Log.e(TAG, "checkPermission lastResult:" + lastSecurityWiFiResult.toString());
        } else {
            Log.e(TAG, "checkPermission nolastResult");
        }

        // check what kind of wifi will need do after all of permission are granted
        // do scan WiFi
        if (connectedWiFiObj != null) {
            if (!bannerStatus.isLocationRelatedRequired()) {
                updateWiFiInfo(false);
            }
        } else {
            showNoWifiUI();
        }
    }

    /**
     * Refreshes the network object and starts or reuses a Wi-Fi check. isActiveFromReceiver true
     * keeps the object the receiver just set; false reads the current network from WiFiHelper.
     */
    private void updateWiFiInfo(boolean isActiveFromReceiver) {
        Log.d(TAG, "updateWiFiInfo");
        isUpdateWifiCallAlready++;

        if (!isActiveFromReceiver) {
            connectedWiFiObj = WiFiHelper.getCurrentWiFi(getApplicationContext());
            Log.d(TAG, "isActiveFromInitVPN");
        } else {
            Log.d(TAG, "isActiveFromWiFiReveice");
        }

        if (connectedWiFiObj != null) {
            refreshBannerToast();

            // Detection runs only while the screen is in front; the banner above is refreshed
            // either way.
            if (!TMPWPApplication.isTMPWPMainInForeground)
                return;

            // Results arrive in processWiFiCheckResult, which also clears inDetection.
            WiFiDetection detection = new WiFiDetection(this::processWiFiCheckResult);

            if (connectedWiFiObj.isMobile()) {
                hideAllBubbles(true);
            } else {
                // After 3000 ms, a stored result for the same BSSID is reused instead of running a
                // new detection. A different BSSID, or no stored result, starts WiFiDetection
                // unless a run is already in flight.
                new Handler().postDelayed(() -> {
                    // Wi-Fi may have been lost during the delay.
                    if (connectedWiFiObj == null) return;
                    String detectionResult = mPreHelper.getLastWiFiDetectionResult();
                    if (!TextUtils.isEmpty(detectionResult)) {
                        SecurityWiFiResult secResult = SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(detectionResult);
                        if (TextUtils.equals(connectedWiFiObj.bssid, secResult.bssid)) {
                            processWiFiCheckResult(secResult);
                            return;
                        }
                    }
                    Log.d(TAG,"Connectivity == GoWiFiDetection");
                    if(!inDetection) {
                        detection.execute(connectedWiFiObj);
                        inDetection = true;
                    } else {
                        Log.d(TAG,"inDetection, don't need again");
                    }
                }, 3000);
            }
        } else {
            // Setting the counter to 2 lets the next network broadcast refresh at once instead of
            // only being counted.
            if (!isActiveFromReceiver) {
                isUpdateWifiCallAlready = 2;
            }
            showNoWifiUI();

            Bundle bundle = new Bundle();
            bundle.putString("name", "Status_No_WiFi");
            EventHelper.getInstanse().sendEvent("EV_Main_UI", bundle);
        }
    }

    /**
     * Stores the result even when it is null, and always clears inDetection at the end so a later
     * updateWiFiInfo can start a new run.
     */
    private void processWiFiCheckResult(SecurityWiFiResult wifiCheckResult) {
        lastSecurityWiFiResult = wifiCheckResult;

        if (wifiCheckResult != null) {
            Log.d(TAG, "processWiFiCheckResult: " + wifiCheckResult.toString());

            if (connectedWiFiObj == null) {
                showNoWifiUI();
            } else {
                // Normalises the object, so the view code below never sees null fields or the text
                // null as the BSSID.
                connectedWiFiObj = trackConnectedWiFiObj(connectedWiFiObj);
                Bundle bundle = new Bundle();
                if (wifiCheckResult.ssid != null) {
                    bundle.putString("ssid", wifiCheckResult.ssid);
                }
                if (wifiCheckResult.bssid != null) {
                    bundle.putString("bssid", wifiCheckResult.bssid);
                }
                // The analytics status name follows isWiFiEncrypted: 1 gives private, 0 gives
                // public, any other value gives unknown.
                if (wifiCheckResult.isWiFiEncrypted == 1) {
                    bundle.putString("name", "Status_Private_WiFi");
                } else if (wifiCheckResult.isWiFiEncrypted == 0) {
                    bundle.putString("name", "Status_Public_WiFi");
                } else {
                    bundle.putString("name", "Status_Unknown_WiFi");
                }
                EventHelper.getInstanse().sendEvent("EV_Main_UI", bundle);

                if (connectedWiFiObj != null)
                    Log.d(TAG, "wifi ssid:" + connectedWiFiObj.ssid + " bssid:" + connectedWiFiObj.bssid + " auth:" + connectedWiFiObj.authType);

                doDetectWiFiAndRefreshView(connectedWiFiObj, wifiCheckResult);

                // The issue menu item, which initDrawer left unclickable, becomes clickable once a
                // result exists.
                View menuIssue = findViewById(R.id.menu_issues);
                if (menuIssue != null)
                    menuIssue.setClickable(true);
            }
        }
        inDetection = false;
    }

    /**
     * Returns a usable network object and never null. The given object is kept when its SSID and
     * BSSID are set and the BSSID is not the text null; otherwise the current network is read from
     * WiFiHelper. If that is also incomplete, a new default WiFiInfoObject is returned.
     */
    private SSIDManager.WiFiInfoObject trackConnectedWiFiObj(SSIDManager.WiFiInfoObject originalWiFi) {
        SSIDManager.WiFiInfoObject currentWiFi;
        if (originalWiFi == null)
            currentWiFi = WiFiHelper.getCurrentWiFi(getApplicationContext());
        else if (originalWiFi.ssid == null || originalWiFi.bssid == null)
            currentWiFi = WiFiHelper.getCurrentWiFi(getApplicationContext());
        else {
            if (originalWiFi.bssid.equals("null"))
                currentWiFi = WiFiHelper.getCurrentWiFi(getApplicationContext());
            else
                currentWiFi = originalWiFi;
        }

        if (currentWiFi == null)
            currentWiFi = new SSIDManager.WiFiInfoObject();
        else if (currentWiFi.ssid == null || currentWiFi.bssid == null)
            currentWiFi = new SSIDManager.WiFiInfoObject();
        else if (currentWiFi.bssid.equals("null"))
            currentWiFi = new SSIDManager.WiFiInfoObject();
        return currentWiFi;
    }

    /**
     * Not cancelable, so the user has to choose. Allow stores consent and starts the services.
     * Deny leaves consent false, and since isFGSRequestShown stays set, checkPermission does not
     * ask again in this activity instance.
     */
    private void displayFGSDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_background_service_title))
                .setMessage(getString(R.string.dialog_background_service_message, getString(R.string.app_name)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_button_allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPreHelper.setUserAllowFGS(true);
                        Log.d(TAG, "User allowed FGS, start fgs");
                        startFGSServices();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_deny), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "User denied FGS");
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Checks only fine location; background location is checked through Permission elsewhere.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 33 no runtime notification permission exists, so the method reports true; from API
     * 33 on it reports whether notifications are enabled.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }

        return true;
    }

    /**
     * Starts WiFiStateService with its notification texts, then each of the two app services only
     * if it is not already running. A failure on one start is logged and does not stop the others.
     */
    private void startFGSServices() {
        try {
            Log.d(TAG, "startWiFiStateService");
            Bundle data = new Bundle();
            data.putString("NOTIFY_TITLE", Utils.getNotifyTitle());
            data.putString("NOTIFY_CONTENT", Utils.getNotifyContent());
            data.putString("NOTIFY_PERMS_NAME", Utils.getNotifyPermsName());
            WiFiStateService.start(this, data);
        } catch (Exception e) {
            Log.e(TAG, "failed to start fgs WiFiStateService " + e.getMessage());
        }

        if (!TMPWPWiFiService.isServiceRunning()) {
            startFGSService(TMPWPWiFiService.class);
        } else {
            Log.d(TAG, "fgs TMPWPWiFiService is already running");
        }

        if (!TMPWPCheckService.isServiceRunning()) {
            startFGSService(TMPWPCheckService.class);
            // The billing receiver stays unregistered while TMPWPCheckService runs;
            // stopFGSServices registers it again when it stops that service.
            unregisterBillingReceiver();
        } else {
            Log.d(TAG, "fgs TMPWPCheckService is already running");
        }
    }

    /**
     * Mirror of startFGSServices. pressControlAction uses it when the user has not allowed the
     * services to run permanently.
     */
    private void stopFGSServices() {
        try {
            Log.d(TAG, "Stopping WiFiStateService...");
            WiFiStateService.stop(this);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop FGS WiFiStateService: " + e.getMessage());
        }

        if (TMPWPWiFiService.isServiceRunning()) {
            stopFGSService(TMPWPWiFiService.class);
        } else {
            Log.d(TAG, "FGS TMPWPWiFiService is not running.");
        }

        if (TMPWPCheckService.isServiceRunning()) {
            stopFGSService(TMPWPCheckService.class);

            // should register back when TMPWPCheckService is disabled
            registerBillingReceiver();
        } else {
            Log.d(TAG, "FGS TMPWPCheckService is not running.");
        }
    }

    /**
     * True only when all three services report running. One missing service is enough for
     * checkPermission to start them again.
     */
    private boolean isAllFGSStarted() {
        return TMPWPWiFiService.isServiceRunning() &&
                TMPWPCheckService.isServiceRunning() &&
                WiFiStateService.isServiceRunning();
    }

    /**
     * ContextCompat.startForegroundService uses startForegroundService from Android 8 on, which
     * requires the service to call startForeground soon after. Any exception, such as a start the
     * platform refuses, is only logged.
     */
    private void startFGSService(Class<?> serviceClass) {
        String serviceName = serviceClass.getSimpleName();
        try {
            Log.d(TAG, "starting fgs " + serviceName);
            Intent intent = new Intent(this, serviceClass);
            ContextCompat.startForegroundService(this, intent);
        } catch (Exception e) {
            Log.e(TAG, "fail to start fgs " + serviceName + ": "+ e.getMessage(), e);
        }
    }

    /**
     * stopService does nothing if the service is not running.
     */
    private void stopFGSService(Class<?> serviceClass) {
        Intent intent = new Intent(this, serviceClass);
        stopService(intent);
        Log.d(TAG,"Stopped FGS: " + serviceClass.getSimpleName());
    }

    /**
     * Downloads the certificates when they are missing, then runs the speed test.
     */
    private void downloadCertificate() {
        String deviceId = mPreHelper.uid();
        Log.d(TAG, "downloadCertificate");
        // When certificates are missing, the old files are removed and the chain is downloaded
        // with the device uid as both ids while a progress dialog shows. Success forces a new
        // speed test; failure only closes the dialog. AutoDispose ends the request with the
        // activity lifecycle.
        if (!YamatoCertManager.isAllCertsReady(this)) {
            YamatoCertManager.clearAllFiles(this);

            RetrofitYamatoTaskImpl retrofitYamatoTaskImpl = RetrofitYamatoTaskImpl.get(this);
            retrofitYamatoTaskImpl.startDownloadCertsChain(deviceId, deviceId, GlobalConstraints.isJPBuild())
                    .doOnSubscribe(disposable -> ProgressDialogUtil.showProgressDlg(this, getString(R.string.download_certificate)))
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(result -> {
                        Log.d(TAG, "downloadCertificate: " + result);
                        doSpeedTest(true);
                        ProgressDialogUtil.dismissProgressDlg();
                    }, throwable -> {
                        Log.e(TAG, "onFailure: " + throwable.getMessage());
                        if (throwable instanceof RetrofitYamatoTaskImpl.ErrorResponse) {
                            Log.d(TAG, "response: " + ((RetrofitYamatoTaskImpl.ErrorResponse) throwable).getResponse());
                        }
                        ProgressDialogUtil.dismissProgressDlg();
                    });
        } else {
            doSpeedTest(false);
        }
    }

    /**
     * Wires each drawer row to its screen or action. Every handler sends a drawer analytics event
     * and closes the drawer without animation.
     */
    private void initDrawer(View nav) {
        View issues = nav.findViewById(R.id.menu_issues);
        View pList = nav.findViewById(R.id.menu_protect_list);
        View uList = nav.findViewById(R.id.menu_trust_list);
        View purchase = nav.findViewById(R.id.menu_purchase);
        View account = nav.findViewById(R.id.menu_account);
        View setting = nav.findViewById(R.id.menu_setting);
        View about = nav.findViewById(R.id.menu_about);
        View tryMore = nav.findViewById(R.id.menu_more);
        mImgSettingDot = nav.findViewById(R.id.img_highlight);

        // The menu_issue is disabled until the WiFi check is finished
        issues.setClickable(false);
        issues.setOnClickListener(v -> {
            launchIssueReportActivity();
            sendNavigationEvent("TapIssueReport");
            drawerLayout.closeDrawer(GravityCompat.START, false);
        });

        // The always-on and always-off lists share WiFiListTrustOrUnTrust. isTrust picks the list,
        // and isTrust, SSID and BSSID are only put when a network is known.
        pList.setOnClickListener(v -> {
            Intent intent = new Intent(TMPWPMainActivity.this, WiFiListTrustOrUnTrust.class);

            if (connectedWiFiObj != null) {
                intent.putExtra("SSID", connectedWiFiObj.ssid);
                intent.putExtra("BSSID", connectedWiFiObj.bssid);
                intent.putExtra("isTrust", false);
            }
            startActivity(intent);
            sendNavigationEvent("TapVPNAlwaysOn");
            drawerLayout.closeDrawer(GravityCompat.START, false);
        });

        uList.setOnClickListener(v -> {
            Intent intent = new Intent(TMPWPMainActivity.this, WiFiListTrustOrUnTrust.class);

            if (connectedWiFiObj != null) {
                intent.putExtra("SSID", connectedWiFiObj.ssid);
                intent.putExtra("BSSID", connectedWiFiObj.bssid);
                intent.putExtra("isTrust", true);
            }
            startActivity(intent);
            sendNavigationEvent("TapVPNAlwaysOff");
            drawerLayout.closeDrawer(GravityCompat.START, false);
        });

        // purchaseIAP receives whether an unexpired full licence exists, which decides between the
        // purchase-succeeded screen and the purchase screen.
        purchase.setOnClickListener(v -> {
            purchaseIAP(LicenseManager.isUnexpiredFullLicense(this), "Drawer");
            sendNavigationEvent("TapPurchase");
            drawerLayout.closeDrawer(GravityCompat.START, false);
        });

        // Signed-in users go to their account page; everyone else goes to sign-in.
        account.setOnClickListener(v -> {
            if (njm.isLogin()) {
                Intent intent = new Intent(TMPWPMainActivity.this, AccountActivity.class);
                intent.putExtra("from_page", 105);
                startActivity(intent);
            } else {
                Intent intent = new Intent(TMPWPMainActivity.this, LoginOIDCActivity.class);
                intent.putExtra("from_page", 105);
                startActivity(intent);
            }
            sendNavigationEvent("TapAccount");
            drawerLayout.closeDrawer(GravityCompat.START, false);
        });

        setting.setOnClickListener(v -> {
            Intent intent = new Intent(TMPWPMainActivity.this, SettingsActivity.class);
            intent.putExtra("from_page", 105);
            startActivity(intent);
            sendNavigationEvent("TapSetting");
            drawerLayout.closeDrawer(GravityCompat.START, false);

            // Opening Settings ends the new-feature highlight, so the dot and the badge disappear
            // from the next onStart and onResume on.
            PreferenceHelper.getInstance(v.getContext()).setHighlightNewFeature(false);
        });

        about.setOnClickListener(v -> {
            Intent intent = new Intent(TMPWPMainActivity.this, AboutPageActivity.class);
            startActivity(intent);
            sendNavigationEvent("TapAbout");
            drawerLayout.closeDrawer(GravityCompat.START, false);
        });

        tryMore.setOnClickListener(v -> {
            Intent intent = new Intent(this, CrossPromotionActivity.class);
            intent.putExtra("go_to_url", Utils.getMoreToolLink());
            startActivity(intent);
            sendNavigationEvent("TapTryMore");
            drawerLayout.closeDrawer(GravityCompat.START, false);
        });
    }

    /**
     * Sends one drawer analytics event with the tapped item as its action.
     */
    private void sendNavigationEvent(String name) {
        Bundle params = new Bundle();
        params.putString("action", name);
        EventHelper.getInstanse().sendEvent("EV_Main_UI_Drawer", params);
    }

    /**
     * Binds the views and click handlers of the main layout; setContentView must have run first.
     */
    private void findViews() {
        mPressButton = findViewById(R.id.main_action_button);
        mPressButtonHalo = findViewById(R.id.main_action_button_halo);
        mConnectingDots = findViewById(R.id.tv_connecting_dots);
        mBannerTipView = findViewById(R.id.banner_tip);
        // The banner's operate button opens the permission screen; refreshBannerToast shows the
        // button only for the permission banners.
        mBannerTipView.setOperationOnClickListener(v -> { GoToPermissionUI(); });

        mAlarmLayout = findViewById(R.id.alarm_header);
        mAlarmPoint = findViewById(R.id.alarm_point);
        mAlarmBubbleText = findViewById(R.id.alarm_bubble_text);
        mAlarmBubbleTextSafe = findViewById(R.id.alarm_bubble_text_safe);
        mFooterHintBar = findViewById(R.id.footer_hint);
        mFooterHintTitle = mFooterHintBar.findViewById(R.id.footer_hint_title);
        mFooterHintOperate = mFooterHintBar.findViewById(R.id.footer_hint_operate);

        mConnectStatus = findViewById(R.id.connect_status);

        mLottieMap = findViewById(R.id.lottie_map);
        mLottieUtil = new LottieUtil();
        mLottieUtil.resetMap(mLottieMap);

        mSpinner = findViewById(R.id.layout_spinner);
        // The server list receives the selected server, the recommended server and the regions
        // under maintenance. Its choice comes back through onActivityResult with request code
        // 1000.
        mSpinner.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), ServerListActivity.class);
            intent.putExtra("selected", mSpinner.getSelectedServerCode());
            intent.putExtra("recommend", mSpinner.getRecommendedServer());
            intent.putStringArrayListExtra("maintained", new ArrayList<>(maintenanceRegionMap.keySet()));
            startActivityForResult(intent, 1000);
        });

        View bubbleBtn = findViewById(R.id.alarm_header_btn);
        bubbleBtn.setOnClickListener(v -> {
            launchIssueReportActivity();
            hideAllBubbles(false);
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(null);

        // Find drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle's arrow drawable is replaced by BadgeDrawable so that onResume can show a
        // badge on the drawer icon.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        toggle.setDrawerArrowDrawable(new BadgeDrawable(this));
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Order of checks: a missing VPN permission opens the permission screen, then a missing or
        // expired full licence opens the purchase flow, and only after both does the tap toggle
        // the VPN.
        mPressButton.setOnClickListener(v -> {
            /*
              VPN button pressed on smartview
             */
            Bundle b1 = new Bundle();
            b1.putString("name", "PressConnect");
            EventHelper.getInstanse().sendEvent("EV_Main_UI", b1);
            // Always check permission which might be revoked by user manually
            if (bannerStatus.getStatus(3)) {
                GoToPermissionUI();

                Bundle bundle = new Bundle();
                bundle.putString("name", "RequireVPNPermission");
                EventHelper.getInstanse().sendEvent("EV_Main_UI", bundle);
            } else if (!LicenseManager.isUnexpiredFullLicense(this)) {
                purchaseIAP(false, "Connect");
            } else {
                pressControlAction();
            }
        });

        initDrawer(findViewById(R.id.nav_view));
    }

    /**
     * Toggles the VPN according to the screen's view state: connected or connecting means turn
     * off, any other state means turn on.
     */
    private void pressControlAction() {
        String logFeature = "";
        if (VPNViewState.isConnected() || VPNViewState.isConnecting()) {
            // Services that were started only for this connection are stopped again when the user
            // has not allowed them to run permanently.
            if (mPreHelper != null && !mPreHelper.getUserAllowFGS()) {
                stopFGSServices();
            }
            mSpinner.setEnabled(true);
            //try to turn off the VPN
            String SSID = "";
            // Clears the one-time protection record, passing an empty SSID and BSSID.
            TMPWPPrefUtils.setOnetimeProtection(TMPWPMainActivity.this, false, SSID, "");
            OffVPN(true, 17);
            /*
              Different google analytics event for each swipe to Inactive state.
             */
            logFeature = "SwipeDisableVPNBtn";
            Bundle b1 = new Bundle();
            b1.putString("name", logFeature);
            b1.putBoolean("trial", njm.isTrial());
            EventHelper.getInstanse().sendEvent("EV_Main_UI", b1);

            // pause the automatic protection for the current SSID
            if (!reconnectAfterServerChange) {
                // A user stop on an always-on network, or with automatic protection enabled,
                // pauses automatic protection for this SSID until the network changes. A
                // region-change reconnect is not a user stop and does not pause.
                boolean isAlwaysOn = connectedWiFiObj != null && ssidManager.isSSIDExistInAlwaysOnList(connectedWiFiObj.ssid);
                if (isAlwaysOn || TMPWPPrefUtils.getSettingsAutoWiFiProtection(TMPWPMainActivity.this)) {
                    TMPWPApplication.PAUSED_SSID = connectedWiFiObj != null ? connectedWiFiObj.ssid : SSID;
                    if (isAlwaysOn) {
                        Toast.makeText(TMPWPMainActivity.this, R.string.vpn_always_on_paused, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // VPN button should be clickable only when network is connected
            if (!Utils.isNetAvailable(TMPWPMainActivity.this)){
                return;
            }

            // Without permanent consent, the background services run only for the length of this
            // connection.
            if (mPreHelper != null && !mPreHelper.getUserAllowFGS()) {
                startFGSServices();
            }
            // The region cannot be changed while connecting; showVPNOn and the off paths enable
            // the spinner again.
            mSpinner.setEnabled(false);
            //onetime vpn on
            onetimeVpnOn(connectedWiFiObj);
            // show cross promotion
            PopupManager.showCrossPromotion(TMPWPMainActivity.this, 1);
            /*
              Different google analytics event for each swipe to Active state.
             */
            logFeature = "SwipeEnableVPNBtn";
            Bundle b1 = new Bundle();
            b1.putString("name", logFeature);
            b1.putBoolean("trial", njm.isTrial());
            EventHelper.getInstanse().sendEvent("EV_Main_UI", b1);
        }
    }

    /**
     * Records a one-time protection for this network, then asks the VPN layer for its status. When
     * the VPN is not running it is started through OnVPN; when it is running, only the UI is
     * refreshed according to list membership and auth type.
     */
    public void onetimeVpnOn(SSIDManager.WiFiInfoObject wifiInfo) {
        Log.d(TAG, "onetimeVpnOn");

        TMPWPApplication.VPN_METHOD = 1; // turn on vpn by user

        if (wifiInfo != null) {
            TMPWPPrefUtils.setOnetimeProtection(TMPWPMainActivity.this, true, wifiInfo.ssid, wifiInfo.bssid);
        }

        YamatoCloudVPN.getStatus(this, (status, state) -> {
            Log.d(TAG, "onetimeVpnOn, result: " + status);

            if (!status) {
                // lets turn on vpn
                OnVPN(true, 2);
            } else {
                if (connectedWiFiObj != null) {
                    if (ssidManager.isSSIDExistInAlwaysOnList(connectedWiFiObj.ssid)) {
                        Log.d(TAG, "onetimeVPN,UI Connectivity == Untrust");

                        if (TMPWPPrefUtils.getSettingsAutoWiFiProtection(TMPWPMainActivity.this)) {
                            showPublicWiFiUI();
                        } else {
                            Log.d(TAG, "AutoWiFiProtection Off");
                            updateVPNStateUI();
                        }
                    } else if (connectedWiFiObj.authType == 50) {
                        // authType 50 is the case that these logs describe as a public,
                        // passwordless network.
                        Log.d(TAG, "onetimeVPN,UI Connectivity == Public Wifi");
                        showPublicWiFiUI();
                    } else {
                        Log.d(TAG, "onetimeVPN,UI Connectivity != WIFI_AUTH_TYPE_NO_PASS");
                        updateVPNStateUI();
                    }
                }
            }
        });
    }

    /**
     * Starts the VPN flow and shows the connecting state at once. It returns without doing
     * anything while the spinner is hidden, which lasts until onDataCenterRead has run. accountId
     * and deviceId are read here for the later certificate download.
     */
    public void OnVPN(boolean isManually, int from) {
        Log.e(TAG, "OnVPN, manual: " + isManually + ", source: " + from);
        if (mSpinner.getVisibility() != View.VISIBLE)
            return;

        // To turn on VPN
        accountId = mPreHelper.account();
        deviceId = mPreHelper.uid();

        doVpnStart();

        showVPNConnecting();
    }

    /**
     * Skips when already connecting, so only one animator and one dots timer exist at a time.
     */
    private void showVPNConnecting() {
        if (VPNViewState.isConnecting()) {
            return;
        }

        VPNViewState = VpnStateService.State.CONNECTING;

        mLottieUtil.playConnecting(mLottieMap, mSpinner.getSelectedServerCode());
        mPressButton.setBackgroundResource(R.drawable.connecting);
        mConnectStatus.setText(R.string.connect_status_connecting);
        mPressButtonHalo.setVisibility(View.VISIBLE);

        // The halo fades 0 to 1 to 0 over 2500 ms and repeats until clearConnectingAnimation ends
        // it. Ending it also clears the dots and cancels the timer through this listener.
        haloAnimator = ObjectAnimator.ofFloat(mPressButtonHalo, "Alpha", 0f, 1.0f, 0.0f);
        haloAnimator.setDuration(2500);
        haloAnimator.setAutoCancel(true);
        haloAnimator.setRepeatCount(ValueAnimator.INFINITE);
        haloAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mConnectingDots.setText(null);

                if (dotsTimer != null) {
                    dotsTimer.cancel();
                    dotsTimer = null;
                }
            }
        });
        haloAnimator.start();

        // Every 500 ms a dot is added, up to three, and then the text empties: empty, one, two,
        // three dots, empty again, a two-second cycle. The Timer runs on its own thread, hence the
        // post to the handler.
        dotsTimer = new Timer();
        dotsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    CharSequence dots = mConnectingDots.getText();
                    int size = dots != null && dots.length() != 0 ? dots.length() : 0;

                    if (haloAnimator != null && haloAnimator.isRunning()) {
                        if (size < 3)
                            mConnectingDots.append(".");
                        else
                            mConnectingDots.setText(null);
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * Skips when already shown as connected. Without a selected server code nothing changes, so a
     * later call can still show the connected state.
     */
    private void showVPNOn() {
        if (VPNViewState.isConnected()) {
            return;
        }

        String currentServerCode = mSpinner.getSelectedServerCode();
        if (!TextUtils.isEmpty(currentServerCode)) {
            VPNViewState = VpnStateService.State.CONNECTED;

            mLottieUtil.playConnected(mLottieMap, currentServerCode);
            mPressButton.setBackgroundResource(R.drawable.connected);
            clearConnectingAnimation();

            // The protection-on bubble replaces the risk bubbles only once a check result exists.
            if (lastSecurityWiFiResult != null)
                showSafeBubble(R.string.protection_on);

            mAlarmPoint.setVisibility(View.GONE);
            mConnectStatus.setText(R.string.connect_status_connected);
            mSpinner.setEnabled(true);

            // A pending notice of a region switch is shown in the banner for 5 seconds.
            if (SharedFileControl.getShowSwitchRegion()) {
                showAutoSwitchToast(5);
            }
        }
    }

    /**
     * Each part is checked before it is stopped, so this also works when no animation is running.
     * Ending the animator fires its end listener as well.
     */
    private void clearConnectingAnimation() {
        mPressButtonHalo.setVisibility(View.GONE);
        if (haloAnimator != null) {
            haloAnimator.end();
        }
        if (dotsTimer != null) {
            dotsTimer.cancel();
            dotsTimer = null;
        }
        mConnectingDots.setText(null);
    }

    /**
     * Shows the off state after a VPN-off event or a failed start. While banner flag 2, server in
     * maintenance, is set, the button keeps its maintenance look and clickability.
     */
    private void showVPNOff() {
        Log.d(TAG, "showVPNOff:" + VPNViewState);
        VPNViewState = VpnStateService.State.DISABLED;

        mLottieUtil.playDisconnect(mLottieMap, mSpinner.getSelectedServerCode());
        if (!bannerStatus.getStatus(2)) {
            mPressButton.setBackgroundResource(R.drawable.unconnected);
            mPressButton.setClickable(true);
            mSpinner.setServerMaintained(false);
        }
        clearConnectingAnimation();
        // Risk bubbles come back only if a check result exists, with the number of issue rows in
        // the last report.
        if (lastSecurityWiFiResult != null) {
            showIssueBubble(getIssueCount());
        }

        mConnectStatus.setText(R.string.connect_status_disconnected);
    }

    /**
     * hidePoint false keeps the red dot, as after the user opened the report from the bubble.
     */
    private void hideAllBubbles(boolean hidePoint) {
        mAlarmBubbleText.setVisibility(View.INVISIBLE);
        mAlarmBubbleTextSafe.setVisibility(View.INVISIBLE);
        mAlarmLayout.setEnabled(false);
        if (hidePoint) {
            mAlarmPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the given message in the safe bubble and hides the bubble again after 5 seconds.
     */
    private void showSafeBubble(int message) {
        mAlarmPoint.setVisibility(View.GONE);
        mAlarmBubbleText.setVisibility(View.GONE);
        mAlarmBubbleTextSafe.setText(message);
        mAlarmBubbleTextSafe.setVisibility(View.VISIBLE);
        mAlarmLayout.setEnabled(false);

        hideSafeBubbleIn5Seconds();
    }

    /**
     * A count of 0 or less changes nothing. A count of 1 uses the single-issue text; higher counts
     * use the plural text with the number, so 2 gives wifi_detect_title_more with 2.
     */
    private void showIssueBubble(int count) {
        if (count > 0) {
            mAlarmBubbleTextSafe.setVisibility(View.GONE);
            mAlarmBubbleText.setText(count > 1 ?
                    getString(R.string.wifi_detect_title_more, count) :
                    getString(R.string.wifi_detect_title_one));
            mAlarmBubbleText.setVisibility(View.VISIBLE);
            mAlarmPoint.setVisibility(View.VISIBLE);
            mAlarmLayout.setEnabled(true);
        }
    }

    /**
     * The posted hide is never cancelled, so it also hides a safe bubble shown again within those
     * 5 seconds.
     */
    private void hideSafeBubbleIn5Seconds() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAlarmBubbleTextSafe.setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * Sends stop command 3 to YamatoCloudVpnService; both parameters are only logged. The UI
     * changes later, when the service reports the disconnect.
     */
    public void OffVPN(boolean isWiFiConnected, int from) {
        Log.d(TAG, "OffVPN, source: " + from +", isWiFiConnected: " + isWiFiConnected);

        Intent i = new Intent(getApplicationContext(), YamatoCloudVpnService.class);
        Bundle b = new Bundle();
        b.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
        i.putExtras(b);
        getApplicationContext().startService(i);
        Log.d(TAG, "STOP VPN SERVICE");
    }

    /**
     * Shows the off state after a disconnect broadcast and fills connectedWiFiObj if it is
     * missing. If the stored check result belongs to the current BSSID and did not succeed, the
     * risk bubble comes back.
     */
    private void updateUIOff(boolean isWiFiConnected) {
        VPNViewState = VpnStateService.State.DISABLED;
        if (connectedWiFiObj == null) {
            Log.d("OffVPN", "connectedWiFiObj=null");
            connectedWiFiObj = WiFiHelper.getCurrentWiFi(getApplicationContext());
        } else if (connectedWiFiObj.ssid == null) {
            Log.d("OffVPN", "connectedWiFiObj.ssid=null");
            connectedWiFiObj = WiFiHelper.getCurrentWiFi(getApplicationContext());
        }
        mLottieUtil.playDisconnect(mLottieMap);
        mPressButton.setBackgroundResource(R.drawable.unconnected);
        clearConnectingAnimation();
        mConnectStatus.setText(R.string.connect_status_disconnected);

        // Check Wifi safe status
        if (lastSecurityWiFiResult != null && connectedWiFiObj != null) {
            // show the issues again when the last result belongs to the current WiFi
            if (TextUtils.equals(connectedWiFiObj.bssid, lastSecurityWiFiResult.bssid)) {
                if (!lastSecurityWiFiResult.isSuccessful) {// unprotected
                    showIssueBubble(getIssueCount());
                }
            }
        }
        mSpinner.setEnabled(true);

        if (!isWiFiConnected) {
            Log.d(TAG, "isNoWiFi");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Picks up a new easy-activation token and refreshes the footer whenever the running
        // screen receives a new intent.
        super.onNewIntent(intent);

        Log.d(toString(), "onNewIntent: " + intent.toString());

        easyActivation();

        // Go to permission UI if there is no permission
        boolean needShowPermission = intent.getBooleanExtra("NEED_SHOW_PERMISSION", false);
        // A notification can ask for the permission screen; it opens only while the screen is in
        // front and VPN permission is still missing.
        if (needShowPermission) {
            Log.e(TAG, "needShowPermission by notification");

            if (TMPWPApplication.isTMPWPMainInForeground && !Permission.checkVPNPermission(this)) {
                GoToPermissionUI();
            }
        }

        refreshFooterViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // From here on updateWiFiInfo stops starting detections until onStart sets the flag again.
        TMPWPApplication.isTMPWPMainInForeground = false;
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Intent) {
        super.onActivityResult(requestCode, resultCode, Intent);
        Log.e(TAG, "onActivityResult( " + requestCode + ", " + resultCode + ", " + Intent + " )");

        // A cancelled VPN consent records the refusal and stops the VPN.
        if (resultCode == RESULT_CANCELED) {
            Log.e(TAG, "result canceled, request code:" + requestCode);
            if (requestCode == VPN_REQ_CLOUD_CODE) {
                SharedFileControl.setLastVPNPermission(false);
                OffVPN(true, 22);
            }
        } else if (resultCode == RESULT_OK) {
            // A granted VPN consent goes on to the certificate check and then the service start.
            if (requestCode == VPN_REQ_CLOUD_CODE) {
                /**
                 * Receiving VpnService connection intent by user
                 **/
                Log.e("askVPN", "askVPNFirst");
                SharedFileControl.setLastVPNPermission(true);
                certificateCheckBeforeStartVpn();
            } else if(requestCode == 1000) {
                // setSelectedServerCode reports whether the code was accepted. Only then is the
                // region saved to both preference stores and the change reported.
                if (mSpinner.setSelectedServerCode(Intent.getStringExtra("selected"))) {
                    String currentRegion = mSpinner.getSelectedServerCode();
                    mPreHelper.setManualGateway(currentRegion);
                    PreferenceUtils.setCurrentRegion(this, currentRegion);

                    Bundle bundle = new Bundle();
                    bundle.putString("name", "ChangeCenter");
                    bundle.putString("server", currentRegion);
                    bundle.putBoolean("connected", VPNViewState.isConnected());
                    EventHelper.getInstanse().sendEvent("EV_Main_UI", bundle);

                    // A connected VPN reconnects to the new region unless that region is in
                    // maintenance: the flag plus pressControlAction turn it off, and the
                    // disconnect broadcast turns it on again.
                    if (VPNViewState.isConnected() && !maintenanceRegionMap.containsKey(currentRegion)) {
                        reconnectAfterServerChange = true;
                        pressControlAction();
                    }
                }
            }
        }
    }

    /**
     * With all certificates present the service starts at once. Otherwise the old files are
     * removed and a chain runs: invokeMavenV2 unless it already succeeded in this process, then
     * the certificate download, then the gateway list. deviceId must already be set, which
     * doVpnStart does.
     */
    private void certificateCheckBeforeStartVpn() {
        Log.d(TAG, "certificateCheckBeforeStartVpn");
        if (!YamatoCertManager.isAllCertsReady(TMPWPMainActivity.this)) {
            Log.d(TAG, "certificateCheckBeforeStartVpn not ready");
            EventHelper.getInstanse().sendEvent("EV_Cert_Not_Ready");
            YamatoCertManager.clearAllFiles(TMPWPMainActivity.this);

            // A false result from invokeMavenV2 becomes an exception, so the subscriber's error
            // path shows DIALOG_MAVEN_ERROR and the off state.
            Observable<Boolean> request = isInovkeMarven ?
                    retrofitYamatoTask.startDownloadCertsChain(deviceId, deviceId, GlobalConstraints.isJPBuild())
                    : njm.invokeMavenV2(false, TAG).flatMap(success -> {
                        if (success) {
                            return retrofitYamatoTask.startDownloadCertsChain(deviceId, deviceId, GlobalConstraints.isJPBuild());
                        } else {
                            throw new RuntimeException("Invoke maven failed");
                        }
                    });
            request
                    .flatMap(result -> {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", result);
                        EventHelper.getInstanse().sendEvent("EV_Cert_Download", bundle);

                        if (result) {
                            return retrofitYamatoTask.getGatewayList(deviceId, deviceId);
                        }
                        // A failed certificate download also ends in the error path; a gateway
                        // list that arrives but is unsuccessful only shows the off state.
                        throw new RuntimeException("Failed to download certs");
                    })
                    .doOnSubscribe(disposable -> ProgressDialogUtil.showProgressDlg(TMPWPMainActivity.this, getString(R.string.download_certificate)))
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(gatewayList -> {
                        Log.d(TAG, "certificateCheckBeforeStartVpn: " + gatewayList.message);

                        Bundle bundle = new Bundle();
                        bundle.putString("message", gatewayList.message);
                        bundle.putBoolean("success", gatewayList.isSuccessful());
                        EventHelper.getInstanse().sendEvent("EV_Get_GatewayList", bundle);

                        ProgressDialogUtil.dismissProgressDlg();
                        if (gatewayList.isSuccessful()) {
                            startYamatoVpnCloudService();
                        } else {
                            showVPNOff();
                        }
                    }, throwable -> {
                        Log.e(TAG, "certificateCheckBeforeStartVpn: " + throwable.getMessage(), throwable);

                        ProgressDialogUtil.dismissProgressDlg();
                        showDialog(DIALOG_MAVEN_ERROR);
                        showVPNOff();

                        Bundle bundle = new Bundle();
                        bundle.putString("message", throwable.getMessage());
                        bundle.putBoolean("success", false);
                        EventHelper.getInstanse().sendEvent("EV_Get_GatewayList", bundle);
                    });
        } else {
            Log.d(TAG, "certificateCheckBeforeStartVpn ready -> startVPN");
            startYamatoVpnCloudService();
        }
    }

    /**
     * Sends start command 2 with cloud type, chosen region and device uid, plus a fallback region
     * when automatic region switching is enabled.
     */
    private void startYamatoVpnCloudService() {
        Log.d(TAG, "startYamatoVpnCloudService");
        Intent i = new Intent(TMPWPMainActivity.this, YamatoCloudVpnService.class);
        Bundle b = new Bundle();
		
        // The spinner keeps recommendations as names; they are converted to codes so they can be
        // compared with vpnProfile.region.
        String selectedRegion = mSpinner.getRecommendedServer();
        String selected2ndRegion = mSpinner.getRecommendedServer2nd();
        selectedRegion = ServerListHelper.convertName2Code(selectedRegion);
        selected2ndRegion = ServerListHelper.convertName2Code(selected2ndRegion);

        b.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
        b.putString("KEY_VPN_CLOUD_TYPE", vpnProfile.cloudType);
        b.putString("KEY_VPN_REGION", vpnProfile.region);
		
        // The chosen region is saved so that showAutoSwitchToast can later report a switch away
        // from it.
        SharedFileControl.setOriginalSelectedRegion(vpnProfile.region);
            // If the first recommendation equals the chosen region, the second is sent when there
            // is one; if it differs, the first is sent. Example: chosen jp, first jp, second sg
            // sends sg; chosen jp, first us sends us.
            if (SharedFileControl.getAutoSwitchRegion()) {
            /*
             * Judge if need to connect second recommanded region of VPN
             */
            if (selectedRegion.equals(vpnProfile.region) && selected2ndRegion != "") {
                Log.d(TAG, "use 2nd Recommend region: " + selected2ndRegion);
                b.putString("KEY_VPN_RECOMMEND_REGION", selected2ndRegion);
            } else if (!selectedRegion.equals(vpnProfile.region)) {
                Log.d(TAG, "use 1st Recommend region: " + selectedRegion);
                b.putString("KEY_VPN_RECOMMEND_REGION", selectedRegion);
            }
        }

        b.putString("KEY_DEVICE_ID", mPreHelper.uid());
        i.putExtras(b);
        startService(i);
    }

    /**
     * padlockShow is true for an unexpired full licence; that case, or a manager block on showing
     * purchases to expired users, opens PurchaseSucceed. Otherwise ExtendProtection opens with oot
     * true for trial or signed-out users, and a purchase event with action, trial and expiry is
     * sent.
     */
    private void purchaseIAP(boolean padlockShow, String action) {
        Intent intent;
        if (padlockShow == false && !njm.blockShowIAP4ExpireUser()) {
            intent = new Intent(TMPWPMainActivity.this, ExtendProtection.class);
            boolean isTrialOrAk = njm.isTrial() ? true : !njm.isLogin();
            intent.putExtra("oot", isTrialOrAk);

            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putBoolean("trial", njm.isTrial());
            bundle.putBoolean("expired", LicenseManager.isExpired(this, false));
            EventHelper.getInstanse().sendEvent("EV_Main_UI_Purchase", bundle);

        } else {
            intent = new Intent(TMPWPMainActivity.this, PurchaseSucceed.class);
        }
        startActivity(intent);
    }

    /**
     * Priority: no network, then VPN permission, then server maintenance, then location. Only the
     * permission cases show the button that opens the permission screen, and the location case
     * also sends one analytics event, always-allow taking precedence over location service.
     */
    private void refreshBannerToast() {
        Log.d(TAG, "banner status: " + bannerStatus.getStatus());
        if (bannerStatus.isBannerRequired()) {
            mBannerTipView.setVisibility(View.VISIBLE);
            if (bannerStatus.getStatus(4)) {
                mBannerTipView.setTipText(R.string.no_wifi_title);
                mBannerTipView.setOperationVisible(false);
            } else if (bannerStatus.getStatus(3)) {
                mBannerTipView.setTipText(R.string.permissions_required);
                mBannerTipView.setOperationVisible(true);
            } else if (bannerStatus.getStatus(2)) {
                mBannerTipView.setTipText(R.string.tip_server_maintained);
                mBannerTipView.setOperationVisible(false);
            } else if (bannerStatus.isLocationRelatedRequired()) {
                mBannerTipView.setTipText(R.string.permissions_required);
                mBannerTipView.setOperationVisible(true);

                if (bannerStatus.getStatus(0)) {
                    Bundle b1 = new Bundle();
                    b1.putString("name", "LocationPermissionNotAllow");
                    EventHelper.getInstanse().sendEvent("EV_Main_UI", b1);

                } else if (bannerStatus.getStatus(1)) {
                    Bundle b1 = new Bundle();
                    b1.putString("name", "LocationServicePermissionNotAllow");
                    EventHelper.getInstanse().sendEvent("EV_Main_UI", b1);
                }
            }
        } else {
            mBannerTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the region switch in the banner for delay seconds, so 5 gives 5000 ms, then hides it
     * and clears the switch flag and the saved original region. Nothing happens when either region
     * name is unknown or both are the same.
     */
    private void showAutoSwitchToast(int delay) {
        Log.d(TAG, "showAutoSwitchToast: " + delay);

        String originalRegion = ServerListHelper.convertCode2Name(SharedFileControl.getOriginalSelectedRegion());
        String currentRegion = ServerListHelper.convertCode2Name(vpnProfile.region);

        if (originalRegion == null || currentRegion == null || originalRegion.equals(currentRegion) || mBannerTipView == null) {
            return;
        }

        mBannerTipView.setTipText(getString(R.string.toast_auto_switch_vpn, originalRegion, currentRegion));
        mBannerTipView.setVisibility(View.VISIBLE);
        mBannerTipView.setOperationVisible(false);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mBannerTipView.setVisibility(View.GONE);
                SharedFileControl.setShowSwitchRegion(false);
                SharedFileControl.setOriginalSelectedRegion("");
            }
        }, delay * 1000);
    }

    /**
     * Builds a fresh profile from the stored protocol and region, then asks the platform for VPN
     * consent.
     */
    private void doVpnStart() {
        Log.d(TAG, "doVpnStart");

        deviceId = mPreHelper.uid();
        vpnProfile = new YamatoVPNProfile();
        vpnProfile.cloudType = TMPWPPrefUtils.getProtocolType(this);
        vpnProfile.region = PreferenceUtils.getCurrentRegion(this);
        vpnProfile.certDownloadMessage = getString(R.string.download_certificate);

        // VpnService.prepare returns null when consent is already given. The result handler is
        // then called directly with RESULT_OK, so both cases continue in
        // certificateCheckBeforeStartVpn.
        Intent i = VpnService.prepare(TMPWPMainActivity.this);
        if (i != null) {
            Log.d(TAG, "vpn prepare");
            /**
             * Ask VpnService connection intent from user
             **/
            startActivityForResult(i, VPN_REQ_CLOUD_CODE);
        } else {
            Log.d(TAG, "intent == null");
            onActivityResult(VPN_REQ_CLOUD_CODE, RESULT_OK, null);
        }
    }

    /**
     * Sets the no-network banner, hides all risk bubbles and the dot, and stops the VPN.
     */
    private void showNoWifiUI() {
        Log.d(TAG, "showNoWifiUI");

        bannerStatus.updateStatus(4, true);
        refreshBannerToast();

        hideAllBubbles(true);
        OffVPN(false, 24);
    }

    /**
     * Queries the VPN layer and shows on, connecting or off from the state it reports, not from
     * VPNViewState.
     */
    private void updateVPNStateUI() {
        handler.post(() -> YamatoCloudVPN.getStatus(this, (aBoolean, state) -> {
                    Log.d(TAG, "updateVPNStateUI, vpn: " + aBoolean +", state: " + state);
                    if (state.isConnected()) {
                        showVPNOn();
                    } else if (state.isConnecting()) {
                        showVPNConnecting();
                    } else {
                        showVPNOff();
                    }
                }));
    }

    /**
     * Automatic protection for a network that needs it. With an unexpired full licence the VPN is
     * turned on, not marked manual, unless it is already connected or isTMMSVPNEnabled reports
     * true; without one the VPN is stopped.
     */
    private void showPublicWiFiUI() {
        Log.d(TAG, "showPublicWiFiUI");
        handler.post(() -> {
            if (LicenseManager.isUnexpiredFullLicense(getApplicationContext())) {
                YamatoCloudVPN.getStatus(this, (aBoolean, state) -> {
                            Log.d(TAG, " getStatus:" + aBoolean);
                            if (state.isConnected()) {
                                showVPNOn();
                            } else {
                                boolean isTMMSVPN = TMPWPWiFiService.isTMMSVPNEnabled(getApplicationContext());
                                if (!isTMMSVPN) {
                                    //turn on the VPN if it is not valid VPN;
                                    OnVPN(false, 6);
                                } else {
                                    Log.d(TAG, "TMMS VPN is on");
                                }
                            }
                        });
            } else {
                Log.d(TAG, "Setting off WiFi protection");
                OffVPN(true, 26);
            }
        });
    }

    /**
     * Its callers include broadcast receivers and billingHandler, which can run while the screen
     * finishes. Showing is skipped then, and any exception is logged.
     */
    private void showDialogWrapper(int dialogId) {
        try {
            if(!isFinishing()) {
                super.showDialog(dialogId);
            }
        } catch (Exception e) {
            Log.d(TAG, "show dialog failed " + e);
        }
    }

    // For the Handler to handle the billing step1
    private final Handler billingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Message codes come from ResponseHandler, with which startGCProcess registers
                // this handler; any other code is ignored.
                switch (msg.what) {
                    case 10111:
                        showDialogWrapper(DIALOG_BILLING_UNSUPPORT);
                        break;
                    case 10222:
                        showDialogWrapper(DIALOG_BILLING_NOSERVICE);
                        break;
                    case 10333:
                        showDialogWrapper(DIALOG_BILLING_SERVICE_UNREACH);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "MainUI may be finished already.");
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps a receiver that is already registered and creates a new BillingReceiver otherwise. It
     * is called from onCreate and again when stopFGSServices stops TMPWPCheckService.
     */
    private void registerBillingReceiver() {
        if (billingReceiver != null && isReceiverRegistered) {
            Log.d(TAG, "billingReceiver already registered");
            return;
        }

        Log.d(TAG, "registerBillingReceiver");

        try {
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("com.pelsavio.CreateLicenseByInAppSubscription.succ");
            filter1.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
            filter1.addAction("com.pelsavio.IAPUnCompleted");

            filter1.addCategory(getPackageName());
            filter1.addCategory(Intent.CATEGORY_DEFAULT);

            billingReceiver = new BillingReceiver();
            BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), billingReceiver, filter1, true);
            isReceiverRegistered = true;
        } catch (Exception e) {
            Log.e(TAG, "fail registerBillingReceiver", e);
            isReceiverRegistered = false;
        }
    }

    /**
     * The receiver reference is dropped even when unregistering throws, so the next register
     * creates a fresh one.
     */
    private void unregisterBillingReceiver() {
        if (billingReceiver == null || !isReceiverRegistered) {
            Log.d(TAG, "billingReceiver not registered, skip unregister");
            return;
        }

        Log.d(TAG, "unregisterBillingReceiver");

        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), billingReceiver);
            isReceiverRegistered = false;
        } catch (Exception e) {
            Log.e(TAG, "fail to unregisterBillingReceiver", e);
        } finally {
            billingReceiver = null;
        }
    }

    private BillingReceiver billingReceiver;

    /**
     * Registers the receiver for license change events.
     */
    private void registerLicenseChangeReceiver() {
        // The receiver is created once and reused. Its branches drive the licence sync, the
        // easy-activation sign-in, the seat switch and the licence transfer.
        if (null == licenseChangeReceiver) {
            licenseChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, android.content.Intent intent) {
                    String action = intent.getAction();
                    Log.d(TAG, "onReceive: " + action);
                    // Only answers to jobs that JobIdManager links to this activity, that is,
                    // those recorded with addJobId, are handled.
                    if (!JobIdManager.isResponseFrom(TMPWPMainActivity.this, intent)) {
                        return;
                    }
                    // Easy activation after the trial sign-in: the account is saved and the
                    // consumer account's transfer licences are queried, and their answer decides
                    // the next step.
                    if ("com.pelsavio.SignInTrialLicenseRequest.succ".equals(action) && mFromPage == FROM_EASYACTIVATION) {
                        needShowEasyActivationTransfer = true;
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if(jobResult == null)
                            return;
                        NetworkJobManager.LicenseInformation result = (NetworkJobManager.LicenseInformation) jobResult.result;
                        Log.d(TAG,"login sucess:status:"+result.licenseStatus+" ,expireDate:"+result.expireDate + " ,bizType:"+result.bizType+" ,autoRenew:"+result.autoRenew);
                        // save account if sign in sucessfully
                        mPreHelper.setAccount(AkAccount);
                        JobIdManager.addJobId(TMPWPMainActivity.this, njm.QueryTransferLicensesbyCAID(false, mPreHelper.getConsumerAccountID()));
                    } else if ("com.pelsavio.QueryTransferLicensesByCAID.succ".equals(action) &&  mFromPage == FROM_EASYACTIVATION) {
                        // Final easy-activation step, which resets mFromPage. A full licence ends
                        // the flow, a non-transferable licence closes the screen, auto-find-seat
                        // uses the first licence of the answer on this seat, and otherwise the
                        // transfer or available-licence dialog opens once.
                        mFromPage = -1;
                        boolean isavailable = mPreHelper.HaveAvalibleSeat();
                        Log.d("EASSSSSSSSSY");
                        boolean isTransferable = njm.isTranserable();
                        boolean autoFindSeat = njm.isAutoFindSeat();
                        if(njm.isUnexpiredFullLicense()){
                            ProgressDialogUtil.dismissProgressDlg();
                            Log.d(TAG, "this account has full license, go to main UI direclty");
                        }else if (!isTransferable) {
                            finish();
                        }
                        else if (autoFindSeat) {
                            Log.d(TAG,"auto find seat");
                            JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                            if(jobResult==null){
                                finish();
                                return;
                            }
                            try {
                                // Takes the first licence object of the returned array; a parse
                                // failure closes the screen instead.
                                JSONObject j = new JSONArray((String)jobResult.result).getJSONObject(0);
                                NetworkJobManager.LicenseObject obj = new NetworkJobManager.LicenseObject(j);
                                njm.UseFullLicenseOnSeatRequest(false,obj.license_id);
                            }catch (JSONException e){
                                finish();
                                Log.e("Transfererror","jsonerr"+e.getMessage());
                            }
                        } else {
                            ProgressDialogUtil.dismissProgressDlg();
                            if(!isavailable){
                                if(needShowEasyActivationTransfer) {
                                    showDialogWrapper(TRANSFER_LICENSE_POPUP);
                                    needShowEasyActivationTransfer = false;
                                }
                            }else{
                                if(needShowEasyActivationTransfer)  {
                                    showDialogWrapper(AVAILABLE_LICENSE_POPUP);
                                    needShowEasyActivationTransfer = false;
                                }
                            }
                        }
                    } else if ("com.pelsavio.SyncAppDeviceInfoRequest.succ".equals(action) || "com.pelsavio.SignInTrialLicenseRequest.succ".equals(action)) {
                        // A licence sync, or a trial sign-in outside easy activation, ends here.
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if(jobResult == null)
                            return;
                        NetworkJobManager.LicenseInformation result = (NetworkJobManager.LicenseInformation) jobResult.result;
                        // expireDate is in seconds; for example 86400 becomes 86,400,000 ms, one
                        // day after the epoch. A non-numeric value falls back to the epoch itself,
                        // and the two formatted dates are only logged.
                        Calendar calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone("GMT"), Locale.US);
                        try {
                            calendar.setTimeInMillis(Long.valueOf(result.expireDate) * 1000);
                        } catch (NumberFormatException e) {
                            calendar.setTimeInMillis(0);
                        }

                        String expireDateString = DateFormat.getDateFormat(getApplicationContext()).format(calendar.getTime());
                        String nowDateString = DateFormat.getDateFormat(getApplicationContext()).format(new Date());

                        Log.d(TAG, "licenseReceiver :status:"
                                + result.licenseStatus
                                + " ,expireDate:"
                                + result.expireDate
                                + ", expireDate:"
                                + expireDateString
                                + ", now Date:"
                                + nowDateString
                                + " ,bizType:"
                                + result.bizType
                                + " ,autoRenew:"
                                + result.autoRenew);

                        if(mFromPage != FROM_EASYACTIVATION){
                            ProgressDialogUtil.dismissProgressDlg();
                        }

                        refreshFooterViews();

                        // A changed expiry date reruns checkPermission, which can start the
                        // background services for a new licence.
                        if (!mPreHelper.getLastExpireDate().equals(result.expireDate)) {
                            checkPermission();
                            Log.d(TAG, "checkPermission2222");
                        }
                        if (mPreHelper.getLicenseChange() && !isLicensePopupShow) {
                            TMPWPMainActivity.this.showDialogWrapper(LICENSE_CHANGE_POPUP);
                            isLicensePopupShow = true;

                        }
                    } else if ("com.pelsavio.SyncAppDeviceInfoRequest.erro".equals(action) || "com.pelsavio.SignInTrialLicenseRequest.erro".equals(action)) {
                        Log.e(TAG, "get License request failed");
                        ProgressDialogUtil.dismissProgressDlg();

                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if(jobResult == null)
                            return;
                        // Error answers carry an int code as the job result; only the two codes
                        // below open a dialog.
                        int errorCode = (int) jobResult.result;
                        if (errorCode == 95000518 ||
                                errorCode == 95000519) {
                            showDialogWrapper(DIALOG_EOL_ERROR);
                        }

                    } else if ("com.pelsavio.QueryCredentialFromMainUI.succ".equals(action)){
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if(jobResult == null)
                            return;
                        String SSOList = (String) jobResult.result;
                        Log.d(TAG, "SSOList received");
                        // Only a query started by easy activation is handled here, and the flag is
                        // reset so a repeated answer is ignored.
                        if (mQueryCredFrom == FROM_EASYACTIVATION) {
                            // reset flag
                            mQueryCredFrom = -1;
                            NetworkJobManager njm = NetworkJobManager.getInstance(getApplicationContext());
                            njm.setPrefillEmail(AKAccount);

                            // save AE Token for later use
                            SsoUtils.updateSsoCenter(getApplicationContext(), AKToken);

                            Bundle bundle = new Bundle();
                            bundle.putString("name", "OpenFromELALink");
                            EventHelper.getInstanse().sendEvent("EV_ELA", bundle);

                            // Signed in: an entry for the current account ends the loop, and an
                            // entry for the prefilled e-mail with a credential opens the
                            // switch-account dialog. Signed out: the first complete entry for the
                            // prefilled e-mail starts the trial sign-in. An empty list or bad JSON
                            // opens the sign-in popup.
                            try {
                                JSONArray sso_List_Jarray = new JSONArray(SSOList);
                                if (sso_List_Jarray.length() > 0) {
                                    for (int i = 0; i < sso_List_Jarray.length(); i++) {
                                        if (njm.isLogin()) {
                                            Log.d(TAG, "dddddddddddddddd");
                                            ProgressDialogUtil.dismissProgressDlg();
                                            JSONObject ssoJsonObject = sso_List_Jarray.getJSONObject(i);
                                            JSONObject accountInfo = ssoJsonObject.getJSONObject("account_info");
                                            AkAccount = accountInfo.getString("email");
                                            AkCredential = ssoJsonObject.getString("credential_id");
                                            AkConsumerAccountID = ssoJsonObject.getString("consumer_account_id");
                                            if (njm.getAccount().equals(AkAccount)) {
                                                return;
                                            }

                                            if (AkAccount != null && !AkAccount.isEmpty() && AkAccount.equals(njm.prefillEmail()) && AkCredential != null && !AkCredential.isEmpty()) {
                                                TMPWPMainActivity.this.showDialogWrapper(SWITCH_ACCOUNT_POPUP);
                                            }
                                        }
                                        else {
                                            Log.d(TAG, "eeeeeeeeeee");
                                            JSONObject ssoJsonObject = sso_List_Jarray.getJSONObject(i);
                                            JSONObject accountInfo = ssoJsonObject.getJSONObject("account_info");
                                            String LoginIndex_email = accountInfo.optString("email");
                                            String LoginIndex_credential = ssoJsonObject.optString("credential_id");
                                            String CurrentEmail_ConsumerAccountID = ssoJsonObject.optString("consumer_account_id");

                                            AkAccount = accountInfo.getString("email");
                                            AkCredential = ssoJsonObject.getString("credential_id");
                                            AkConsumerAccountID = ssoJsonObject.getString("consumer_account_id");

                                            if (!TextUtils.isEmpty(LoginIndex_email) && LoginIndex_email.equals(njm.prefillEmail()) && !TextUtils.isEmpty(LoginIndex_credential) && !TextUtils.isEmpty(CurrentEmail_ConsumerAccountID)) {
                                                JobIdManager.addJobId(TMPWPMainActivity.this, njm.SigninTrialLicense(false, CurrentEmail_ConsumerAccountID));
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    goTOSigninPopup();
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                goTOSigninPopup();
                            }
                        }
                    } else if ("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ".equals(action)) {
                        // After the switch-account dialog signed this device out of its seat, the
                        // trial sign-in runs for the chosen consumer account.
                        if (mFromPage == FROM_EASYACTIVATION) {
                            JobIdManager.addJobId(TMPWPMainActivity.this, njm.SigninTrialLicense(false, AkConsumerAccountID));
                        }
                    } else if ("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro".equals(action)) {
                        if (mFromPage == FROM_EASYACTIVATION) {
                            ProgressDialogUtil.dismissProgressDlg();
                        }
                    } else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED)) {
                        // nothing to do on time or date changes
                    } else if("com.pelsavio.UseFullLicenseOnSeatRequest.succ".equals(action)) {
                        // Using a licence on this seat succeeded: the footer is refreshed and
                        // permissions are checked again.
                        ProgressDialogUtil.dismissProgressDlg();
                        refreshFooterViews();

                        // Check the permissions again now that the license is available
                        checkPermission();
                        Log.d(TAG, "checkPermission3333");
                    } else if("com.pelsavio.UseFullLicenseOnSeatRequest.erro".equals(action)) {
                        ProgressDialogUtil.dismissProgressDlg();
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction("com.pelsavio.IAPUnCompleted");

        filter.addAction("com.pelsavio.QueryCredentialFromMainUI.succ");
        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.succ");
        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.erro");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.succ");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.erro");
        filter.addAction("com.pelsavio.SyncAppDeviceInfoRequest.succ");
        filter.addAction("com.pelsavio.SyncAppDeviceInfoRequest.erro");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.erro");
        filter.addCategory(getPackageName());
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), licenseChangeReceiver, filter, true);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity.showDialog builds each id's dialog once through this method and reuses it
        // afterwards, so texts computed here, such as the masked addresses, reflect the state at
        // first display. The FAQ link is formatted with the product id and a mapped language code.
        Locale locale = getResources().getConfiguration().locale;
        String mapLang = LangMapping.getMapLang(locale.toString());
        String url = String.format(getResources().getString(R.string.support_faq_url), mPreHelper.pid(), mapLang);
        View v;

        switch (id) {
            case DIALOG_KNOWN_ISSUE_ANDROID_5_0:
                v = getLayoutInflater().inflate(R.layout.message_link_dialog, null);
                TextView titleText = v.findViewById(R.id.tv_dialog_message);
                titleText.setMovementMethod(LinkMovementMethod.getInstance());
                String rebootIssue = getString(R.string.reboot_issue, url);
                titleText.setText(Html.fromHtml(rebootIssue));

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.reboot_title)
                        .setView(v)
                        .setCancelable(true)
                        .setPositiveButton(R.string.restart, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
            case DIALOG_IPSEC_ERROR:
                v = getLayoutInflater().inflate(R.layout.message_link_dialog, null);
                TextView ipsecMessage = v.findViewById(R.id.tv_dialog_message);
                ipsecMessage.setMovementMethod(LinkMovementMethod.getInstance());
                String ipsecIssue = getString(R.string.ipsec_issue, url);
                ipsecMessage.setText(Html.fromHtml(ipsecIssue));
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.try_again_title)
                        .setView(v)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();

            case DIALOG_MAVEN_ERROR:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.eula_unavailable_tittle)
                        .setMessage(R.string.create_account_server_unreachable)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .create();
            case DIALOG_CANT_CONNECT_VPN_PORT_BLOCK:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.try_again_title)
                        .setMessage(R.string.dialog_can_not_connect_vpn_port_block_message)
                        .setPositiveButton(R.string.notification_connect_vpn_fail_network_btn, (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        }).create();

            // Reads lastSecurityWiFiResult, so it may only be shown once a check result exists.
            // isWiFiEncrypted 2 replaces the SSID with the unidentified-network text.
            case DIALOG_CANT_CONNECT_VPN_MITM:
                String ssid = lastSecurityWiFiResult.ssid;
                String detectingSSID = ssid;
                if (lastSecurityWiFiResult.isWiFiEncrypted == 2) {
                    detectingSSID = getResources().getString(R.string.unidentified_wifi);
                }

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.try_again_title)
                        .setMessage(String.format(getResources().getString(R.string.dialog_can_not_connect_vpn_mitm_message), detectingSSID))
                        .setPositiveButton(R.string.notification_connect_vpn_fail_network_btn, (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        })
                        .create();
            case DIALOG_EOL_ERROR:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.upgrade_needed)
                        .setMessage(getResources().getString(R.string.upgrade_needed_desc))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
            case RECOMMAND_UPGRADE:
                return new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.recommend_upgrade_desc, getString(R.string.product_name)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.recommend_upgrade_btn_name, (dialog, which) -> {
                            // updateUrl is read when the button is tapped, so setting it after the
                            // dialog is shown still takes effect.
                            if (!TextUtils.isEmpty(updateUrl)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(updateUrl));
                                startActivity(intent);
                                dialog.dismiss();
                            } else {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                intent.addCategory("android.intent.category.BROWSABLE");
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setOnCancelListener(
                                (dialog) -> {
                                    dialog.dismiss();
                                }
                        )
                        .create();
            case INCOMPATIBLE_HEADSUP:
                return new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.recommend_not_to_upgrade_os_desc, getString(R.string.product_name)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setOnCancelListener(
                                (dialog) -> {
                                    dialog.dismiss();
                                })
                        .create();
            case RATING_DIALOG:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.rate_dialog_rate_title)
                        .setNegativeButton(R.string.rate_dialog_not_now, (dialog, which) -> {
                            SharedFileControl.setShowRatingBar(false);
                        })
                        .setPositiveButton(R.string.rate_dialog_yes, (dialog, which) -> {
                            showRate();
                        })
                        .create();
            case TRANSFER_LICENSE_POPUP:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.transfer_license_popup_title)
                        .setMessage(R.string.transfer_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next, (dialog, which) -> {
                            Bundle bundle = new Bundle();
                            bundle.putString("event_name", "show_transfer_UI");
                            EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                            dialog.dismiss();
                            Intent transferLicenseView = new Intent(this, TransferLicenseList.class);
                            startActivity(transferLicenseView);
                        })
                        .setNegativeButton(R.string.cancel_button, (dialog, which) -> {
                            Bundle bundle = new Bundle();
                            bundle.putString("event_name", "cancel_transfer_from_UI");
                            EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                            dialog.dismiss();
                        })
                        .setOnKeyListener((dialog, keyCode, event) -> {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                Bundle bundle = new Bundle();
                                bundle.putString("event_name", "cancel_transfer_from_UI");
                                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                                dialog.dismiss();
                            }
                            return true;
                        })
                        .create();
            case AVAILABLE_LICENSE_POPUP:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.available_license_popup_title)
                        .setMessage(R.string.available_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next, (dialog, which) -> {
                            Bundle bundle = new Bundle();
                            bundle.putString("event_name", "show_transfer_UI");
                            EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                            dialog.dismiss();
                            Intent transferLicenseView = new Intent(this, TransferLicenseList.class);
                            startActivity(transferLicenseView);
                        })
                        .setNegativeButton(R.string.cancel_button, (dialog, which) -> {
                            Bundle bundle = new Bundle();
                            bundle.putString("event_name", "cancel_transfer_from_UI");
                            EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                            dialog.dismiss();
                        })
                        .setOnKeyListener((dialog, keyCode, event) -> {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                Bundle bundle = new Bundle();
                                bundle.putString("event_name", "cancel_transfer_from_UI");
                                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                                dialog.dismiss();
                            }
                            return true;
                        })
                        .create();
            case SWITCH_ACCOUNT_POPUP:
                // Both addresses are masked by StarAccount before they appear in the message.
                String mAccount = njm.getAccount();
                String mAkAccount = AkAccount;
                mAccount = StarAccount(mAccount);
                mAkAccount = StarAccount(mAkAccount);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.switch_account)
                        .setMessage(String.format(getString(R.string.switch_account_message), mAccount, mAkAccount))
                        .setCancelable(true)
                        .setPositiveButton(R.string.next, (dialog, which) -> {
                            ProgressDialogUtil.showProgressDlg(this);
                            // Next signs this device out of its seat; the answer in the licence
                            // receiver continues with the trial sign-in for AkConsumerAccountID.
                            JobIdManager.addJobId(this, njm.SignOutFromSeatByDeviceIDRequest(false, mPreHelper.uid()));
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.cancel_button, (dialog, which) -> {
                            // Do nothing while user click cancel button and dismiss
                            dialog.dismiss();
                        })
                        .setOnKeyListener((dialog, keyCode, event) -> {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Do nothing while user click back device button and dismiss
                                dialog.dismiss();
                            }
                            return true;
                        })
                        .create();
            case DIALOG_BILLING_UNSUPPORT:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_unsupport_msg)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
            case DIALOG_BILLING_NOSERVICE:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_noservice_msg)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
            case DIALOG_BILLING_SERVICE_UNREACH:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_service_unreach_msg)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
            case LICENSE_CHANGE_POPUP:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.license_change_title)
                        .setMessage(getResources().getString(R.string.license_change_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.sign_in, (dialog, which) -> {
                            // The dialog is not cancelable, so signing in is the only way out.
                            dialog.dismiss();
                            goTOSigninPopupByLicenseChange();
                        }).create();
        }

        // Unknown ids return null, and then no dialog appears.
        return null;
    }


    /**
     * Registers billingHandler for billing errors, initialises billing and launches the purchase
     * flow for the given product and offer index.
     */
    public void startGCProcess(ProductDetails skuDetails, int OfferIndex) {
        Log.d(TAG, "GC productID = " + skuDetails.getProductId() + " productType= " + skuDetails.getProductType());

        ResponseHandler.registerObserver(billingHandler);
        BillingAgent.initIAP(false,false);
        BillingAgent.performPurchase(this, skuDetails, false,OfferIndex);
    }

    /**
     * Starts the version check with the app and OS versions. The answer arrives in
     * VersionControlReceiver, which is registered here and removed in onDestroy.
     */
    public void versionControlAction() {
        /*
         * Get current version name (Ex: 1.0, 2.0....)   
         */
        String currentVersionName = VersionInfo.getFullVerString();
        /*
         * Get current of android OS version (Ex: 4.1, 4.2...)
         */
        String currentOSVersion = android.os.Build.VERSION.RELEASE;

        njm.startVerionControl(true, currentVersionName, currentOSVersion);

        /*
         * register receiver with intent filter
         */
        verControlReceiver = new VersionControlReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.start.VersionControl");
        filter.addAction("com.pelsavio.VersionControl.succ");
        filter.addAction("com.pelsavio.VersionControl.erro");
        filter.addCategory(getPackageName());
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), verControlReceiver, filter, true);
    }

    /**
     * Handles only the success action; the other registered actions reach no branch.
     */
    private final class VersionControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    /*
                     * check if the update is successful or not
                     */
                    if (action.equals("com.pelsavio.VersionControl.succ")) {
                        /*
                         * get version status info
                         */
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if(jobResult == null)
                            return;
                        VersionControl.VersionControlType intentList = (VersionControl.VersionControlType) jobResult.result;

                        if (intentList == null)
                            return;

                        /*
                         * let mainactivity handler to deal with status 
                         */
                        versionControlManger(intentList);

                        Log.i(TAG, "VersionControl status:" + intentList.type);
                    }
                }
            }
        }
    }

    /**
     * no_change does nothing, and recommend_upgrade and incompatible_heads_up show dismissible
     * dialogs. The five blocking types open VersionControlBlockActivity with CLEAR_TOP and
     * SINGLE_TOP, so an existing instance is reused. Unknown types are ignored.
     */
    private void versionControlManger(VersionControl.VersionControlType intentList) {
        if (intentList.type.equals("no_change")) {
            return;
        } else if (intentList.type.equals("recommend_upgrade")) {
            showDialogWrapper(RECOMMAND_UPGRADE);
            // Stored after the dialog is requested; the button reads it only when tapped.
            updateUrl = intentList.url;
        } else if (intentList.type.equals("incompatible_heads_up")) {
            showDialogWrapper(INCOMPATIBLE_HEADSUP);
        } else if (intentList.type.equals("force_upgrade") ||
                intentList.type.equals("cannot_support_new_os_upgraded") ||
                intentList.type.equals("app_eos") ||
                intentList.type.equals("app_eos_with_alternative_app") ||
                intentList.type.equals("server_in_maintenance")) {

            Intent i = new Intent(this, VersionControlBlockActivity.class);
            i.putExtra("VersionControlType", intentList);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        return;
    }

    /**
     * Turns the rating bar off first, then opens the store app or the store web page.
     */
    public void showRate() {
        Intent intent = new Intent("android.intent.action.VIEW");
        SharedFileControl.setShowRatingBar(false);

        // With Google Play and its services present, the store app opens directly and this path is
        // not wrapped in a catch.
        if (GMSInfo.isGooglePlayExists(this) && GMSInfo.isGMSSupport(this)) {
            intent.setData(Uri.parse("market://details?id=" + this.getApplicationContext().getPackageName()));
            intent.setPackage("com.android.vending");
            startActivity(intent);
            return;
        }

        // Otherwise the web page opens in a browser, and a missing browser is only logged.
        try {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName()));
            intent.addCategory("android.intent.category.BROWSABLE");
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Log.e("MenuCommonOperation", " no browser could be opened for rating");
        }
    }

    /**
     * Click handler of the footer fragments: 1 purchase, 3 rate, 4 comment, 5 close the rating
     * bar.
     */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Action code given by the footer fragment; unknown codes do nothing.
         */
        private final int code;

        public MyOnClickListener(int code) {
            this.code = code;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "MyOnClickListener " + code);
            switch (code) {
                case 1:
                    purchaseIAP(LicenseManager.isUnexpiredFullLicense(TMPWPMainActivity.this), "Footer");
                    break;
                case 3:
                    showRate();
                    break;
                case 4:
                    // The support community page, as the rating dialog's comment button opens.
                    SharedFileControl.setShowRatingBar(false);
                    Utils.openURL(TMPWPMainActivity.this, String.format(getString(R.string.gr_link_url),
                            "Support", "60", getString(R.string.url_parameter_PID_value), "Community", njm.vid(),
                            LangMapping.getMapLang(getResources().getConfiguration().locale.toString())));
                    break;
                case 5:
                    // As with the rating dialog, the fourth close stops the bar for good.
                    SharedFileControl.setCloseRatingBarTimes(SharedFileControl.getCloseRatingBarTimes() + 1);
                    // Example: after three earlier closes the count becomes 4, which is above 3,
                    // so the bar stops showing.
                    if (SharedFileControl.getCloseRatingBarTimes() > 3) {
                        SharedFileControl.setShowRatingBar(false);
                    }
                    // Removes every rating footer fragment; commitAllowingStateLoss lets this run
                    // even after the state has been saved.
                    for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof RatingFooterFragment) {
                            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * How close the licence expiry date is.
     */
    public static class ExpireDateCaluculator {

        /**
         * Not expired, and expiring within 3 days.
         */
        public static boolean expireWithin3Days(Context context) {
            return expireWithinDays(context, 3);
        }

        /**
         * Not expired, and expiring within the next day.
         */
        public static boolean expireWithin0Days(Context context) {
            return expireWithinDays(context, 0);
        }

        /**
         * left / DAY_INTERVAL truncates, so a licence 3.9 intervals from expiry passes the 3-day
         * check and one 4.0 away does not; with days 0 only less than one interval passes. A
         * missing or passed expiry gives false.
         */
        private static boolean expireWithinDays(Context context, int days) {
            Date expireDate = LicenseManager.getExpireDate(context, NetworkJobManager.getInstance(context));
            if (expireDate == null) {
                return false;
            }
            long left = expireDate.getTime() - System.currentTimeMillis();
            return left >= 0 && left / Utils.DAY_INTERVAL <= days;
        }
    }

    /**
     * Does nothing while connected. Outside the always-on list the alarm header opens the issue
     * report; inside it all bubbles are hidden. The scenario value is only logged.
     */
    private void showUnSecurityWifiTopInList(int scenario, boolean isInAlwaysOn) {
        Log.d(TAG, "showUnSecurityWifiTopInList " + scenario);

        if (VPNViewState.isConnected()) {
            return;
        }

        if (!isInAlwaysOn) {
            /*
              Setting alarm layout.
             */
            mAlarmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchIssueReportActivity();
                    hideAllBubbles(false);
                }
            });
        } else {
            hideAllBubbles(true);
        }
    }

    /**
     * Shows the Firebase survey when it is the current type, has a URL and its rule says to show
     * it and it has not been shown; then does the same for the local PMAC rule. Each shown survey
     * marks its rule as shown. A later survey deferral skips both.
     */
    private void ShowInAppSurveySlient() {
        Log.e(TAG, "ShowInAppSurveySlient");

        // check is need do later or not, if do later ,skip first and wait next time
        if (TMPWPPrefUtils.getSurveyNeedDoLater(getApplicationContext())) {
            Log.e(TAG, "SurveyNeedDoLater , skip");
            return;
        }

        try {

            // getBoolean throws when a key is missing, which sends control to the catch below.
            JSONObject firbaseObject = mPreHelper.getFirebaseSurveyRuleDic();
            if (InAppSurveyManager.SurveyFrom.SurveyTypeFirebase == InAppSurveyManager.getCurrentSurveyType() &&
                    firbaseObject != null) {
                String url = InAppSurveyManager.getFirebaseUrl();
                if (url != null && url.length() != 0
                        && firbaseObject.getBoolean("kSurveyRuleFirebasePopupNeedShow")
                        && !firbaseObject.getBoolean("kSurveyRuleFirebasePopupAlready")) {
                    Log.d("[Survey] ShowInAppSurveySlient use Firebase");
                    EventHelper.getInstanse().sendSurveyEvent("Shown");
                    Intent i = new Intent(this, InAppSurveyDialogActivity.class);
                    i.putExtra("rate_extra_from", "auto");
                    i.putExtra("go_to_url", url);
                    startActivity(i);
                    InAppSurveyManager.extendTimerIfNeed();

                    // mark already show
                    firbaseObject.put("kSurveyRuleFirebasePopupAlready", true);
                    firbaseObject.put("kSurveyRuleFirebasePopupNeedShow", false);
                    mPreHelper.setFirebaseSurveyRuleDic(firbaseObject);
                }
            }

            // local
            JSONObject ruleDic = mPreHelper.getSurveyRuleDic();
            // The rule is stored back after marking, so the same survey does not show again on the
            // next resume.
            if (InAppSurveyManager.SurveyFrom.SurveyTypePMAC == InAppSurveyManager.getCurrentSurveyType() &&
                    mPreHelper.getSurveyRuleDic() != null &&
                    ruleDic.getBoolean("kSurveyRulePopupAlready") != true &&
                    ruleDic.getBoolean("kSurveyRulePopupNeedShow") == true) {
                String url = ruleDic.getString("kSurveyRuleUrl");

                EventHelper.getInstanse().sendSurveyEvent("Shown");
                Intent i = new Intent(this, InAppSurveyDialogActivity.class);
                i.putExtra("rate_extra_from", "auto");
                i.putExtra("go_to_url", url);
                startActivity(i);
                InAppSurveyManager.extendTimerIfNeed();
                ruleDic.put("kSurveyRulePopupAlready", true);
                mPreHelper.setSurveyRuleDic(ruleDic);
            }
        } catch (JSONException e) {
            Log.d("ShowInAppSurveySlient with exception : " + e);

            try {//just create
                // Seeds missing Firebase rule keys with need-to-show true and already-shown false,
                // so a later call can read them.
                if (mPreHelper != null && mPreHelper.getFirebaseSurveyRuleDic() != null) {
                    JSONObject fbRuleDic = mPreHelper.getFirebaseSurveyRuleDic();
                    if (!fbRuleDic.has("kSurveyRuleFirebasePopupNeedShow")) {
                        fbRuleDic.put("kSurveyRuleFirebasePopupNeedShow", true);
                        mPreHelper.setFirebaseSurveyRuleDic(fbRuleDic);
                    }

                    if (!fbRuleDic.has("kSurveyRuleFirebasePopupAlready")) {
                        fbRuleDic.put("kSurveyRuleFirebasePopupAlready", false);
                        mPreHelper.setFirebaseSurveyRuleDic(fbRuleDic);
                    }
                }
            } catch (JSONException ex) {
                e.printStackTrace();
            }

            e.printStackTrace();
        }
    }

    private String StarAccount(String Account) {
        String result = "";
        if (!"".equals(Account)) {
            String[] AEmail = Account.split("@");
            String FirstPart = AEmail[0];
            if (FirstPart.length() == 1) {
                result = "*" + "@" + AEmail[1];
            } else if (FirstPart.length() == 2) {
                String AccountName = FirstPart.substring(0, 1);
                result = AccountName + "*" + "@" + AEmail[1];
            } else {
                String AccountName = FirstPart.substring(0, 2);
                result = AccountName + "***" + "@" + AEmail[1];
            }
        }
        return result;
    }

    /**
     * Sets analytics user properties: the automatic-protection and Wi-Fi checker settings, and a
     * LicenseType built from the licence type, expiry, activation code type and subscription
     * period.
     */
    public void trackFeatureActivatedForThisSession(boolean isExpired) {
        boolean isTelecomEnabled = TMPWPPrefUtils.getSettingsAutoWiFiProtection(TMPWPMainActivity.this);
        boolean isWiFiCheckerEnabled = TMPWPPrefUtils.getSettingPrivateWifiNotification(TMPWPMainActivity.this);

        if (isTelecomEnabled) {
            EventHelper.getInstanse().setUserProperty("FER_VPN", "enable");
        } else {
            EventHelper.getInstanse().setUserProperty("FER_VPN", "disable");
        }

        if (isWiFiCheckerEnabled) {
            EventHelper.getInstanse().setUserProperty("FER_WiFiChecker", "enable");
        } else {
            EventHelper.getInstanse().setUserProperty("FER_WiFiChecker", "disable");
        }

        String bizType = njm.getBizType();
        String activateCode = mPreHelper.activateCodeType();

        boolean isAk = false, isGK = false, isSN = false;
        if (activateCode != null) {
            isAk = activateCode.equals("AK");
            isGK = activateCode.equals("GK");
            isSN = activateCode.equals("SN");
        }

        // bizType F is treated as full; any other value as trial. A GK activation code leaves
        // LicenseType unset.
        if (bizType.equals("F")) {
            if (isExpired) {
                if (isAk)
                    EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Expired_AK");
                else if (isSN)
                    EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Expired_SN");
                else if (isGK)
                    return;
                else if (!isGK && !isSN && !isAk) {
                    if (njm.getSubscription() == NetworkJobManager.SubscriptionType.MONTH) {
                        EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Expired_IAP_AutoRenew_Monthly");
                    } else if (njm.getSubscription() == NetworkJobManager.SubscriptionType.YEAR) {
                        EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Expired_IAP_AutoRenew_Yearly");
                    } else {
                        EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Expired_IAP");
                    }
                }
            } else {
                if (isAk)
                    EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Valid_AK");
                else if (isSN)
                    EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Valid_SN");
                else if (isGK)
                    return;
                else if (!isGK && !isSN && !isAk) {
                    if (njm.getSubscription() == NetworkJobManager.SubscriptionType.MONTH) {
                        EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Valid_IAP_AutoRenew_Monthly");
                    } else if (njm.getSubscription() == NetworkJobManager.SubscriptionType.YEAR) {
                        EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Valid_IAP_AutoRenew_Yearly");
                    } else {
                        EventHelper.getInstanse().setUserProperty("LicenseType", "Full_Valid_IAP");
                    }
                }
            }
        } else {
            if (isExpired) {
                EventHelper.getInstanse().setUserProperty("LicenseType", "Trial_Expired");
            } else {
                EventHelper.getInstanse().setUserProperty("LicenseType", "Trial_Valid");
            }
        }
    }

    /**
     * Request code of the permission screen; onResume reruns checkPermission when the screen
     * returns.
     */
    int PermissionUIRequestCode = 283;

    /**
     * Opens the permission screen from the banner button, the VPN button or a notification intent.
     */
    private void GoToPermissionUI() {
        Intent intent = new Intent(this, TMPWPPermissionActivity.class);
        startActivityForResult(intent, PermissionUIRequestCode);
    }

    /**
     * The operate button always leads to purchaseIAP. An auto-renewing unexpired licence hides the
     * bar; otherwise the licence text is refreshed.
     */
    private void refreshFooterViews() {
        mFooterHintOperate.setText(R.string.activate);
        mFooterHintOperate.setOnClickListener(v -> {
            purchaseIAP(LicenseManager.isUnexpiredFullLicense(v.getContext()), "Footer");
        });

        boolean isExpired = LicenseManager.isExpired(this, false);
        // For CESSP the bar keeps its current visibility when the text is refreshed; for other
        // licences it is made visible first.
        if(njm.isCESSP()) {
            if (njm.isAutoRenew() && !isExpired) {
                mFooterHintBar.setVisibility(View.GONE);
                Log.d(TAG, "remove the footer bar");
            } else {
                setNonCESSPLicenseInfo();
            }
        } else {
            if (njm.isAutoRenew() && !isExpired) {
                mFooterHintBar.setVisibility(View.GONE);
                Log.d(TAG, "remove the footer bar");
            } else {
                mFooterHintBar.setVisibility(View.VISIBLE);
                Log.d(TAG, "show the footer bar");
                setNonCESSPLicenseInfo();
            }
        }
    }

    /**
     * Fills the footer title and button from the licence type, sign-in state, expiry and
     * auto-renewal.
     */
    private void setNonCESSPLicenseInfo() {
        String bizType = njm.getBizType();
        // An empty bizType means no licence data has arrived, shown as a warning with the button
        // hidden.
        if (TextUtils.isEmpty(bizType)) {
            // Don't show the button if server is unavailable
            mFooterHintTitle.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            mFooterHintTitle.setText(getResources().getString(R.string.server_unavailable_title));
            mFooterHintOperate.setVisibility(View.GONE);
            Log.d(TAG, "The License bizType is empty, show unable to contact Examplesoft");
            return;
        }

        boolean isExpired = LicenseManager.isExpired(this, false);
        boolean isTrial = "T".equals(bizType);
        String description = String.format("License isTrial: %s, bizType: %s", isTrial, bizType);
        Log.i(TAG, description);

        // Resets the title colour, so a warning colour from an earlier call does not remain.
        mFooterHintTitle.setTextColor(0xFF5C5C5C);
        mFooterHintOperate.setVisibility(View.VISIBLE);

        // Signed-in paid licence: an expired one shows its expiry date as a warning, an unexpired
        // one without auto-renewal shows the expiry date, and an auto-renewing one keeps the
        // current title. The renew button follows isShowRenew.
        if (!isTrial && njm.isLogin()) {
            mFooterHintOperate.setText(R.string.renew_now_l);

            boolean isAutorenew = njm.isAutoRenew();
            if (isExpired) {
                Log.d(TAG, "is Expired, show Expired");
                Date dateStr = LicenseManager.getExpireDate(this, njm);
                String formattedStr = Utils.formatDateWithFullMonth(dateStr);
                mFooterHintTitle.setText(String.format(getResources().getString(R.string.premium_features_expired_dashboard), formattedStr));
                mFooterHintTitle.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            } else if (!isAutorenew) {
                Log.d(TAG, "is not Expired && is not AutoRenew, show Expire_date:xx-xx-xxxx");
                Date dateStr = LicenseManager.getExpireDate(this, njm);
                String formattedStr = Utils.formatDateWithFullMonth(dateStr);
                mFooterHintTitle.setText(String.format(getResources().getString(R.string.expire_date), formattedStr));
            }

            mFooterHintOperate.setVisibility(njm.isShowRenew(isAutorenew, isExpired) ? View.VISIBLE : View.GONE);
            return;
        }

        // Trial or signed-out users see the free-trial offer instead.
        mFooterHintTitle.setText(R.string.first_7_days_free);
        mFooterHintOperate.setText(R.string.start_trial);
    }

    /**
     * Uses the stored data-center set when it was synced less than 24 hours ago; for example 23 h
     * uses the cache, while 25 h or never synced, time 0, downloads again. A failed or
     * unsuccessful download falls back to the stored set.
     */
    private void downloadDCList() {
        long syncTime = mPreHelper.getDCListSyncTime();
        long now = System.currentTimeMillis();
        long distance = now - syncTime;
        long hours = TimeUnit.MILLISECONDS.toHours(distance);

        Set<String> dcsList = mPreHelper.getDCDataset();
        if (syncTime != 0 && hours < 24) {
            onDataCenterRead(dcsList);
        } else {
            retrofitYamatoTask.downloadDCList()
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(TMPWPMainActivity.this)))
                    .subscribe(result -> {
                        if (result.isSuccessful()) {
                            mPreHelper.setDCListSyncTime(System.currentTimeMillis());
                            onDataCenterRead(new HashSet<>(result.dataCenters));
                        } else {
                            onDataCenterRead(dcsList);
                        }
                    }, throwable -> {
                        Log.e(TAG, "downloadDCList: " + throwable.getMessage(), throwable);
                        onDataCenterRead(dcsList);
                    });
        }
    }

    /**
     * An empty or null set sends control back to downloadDCList. Otherwise the servers are parsed,
     * the saved manual gateway becomes the current region, and the spinner is filled, given the
     * default recommendation and made visible.
     */
    private void onDataCenterRead(Set<String> dataCenters) {
        if (dataCenters == null || dataCenters.size() == 0) {
            downloadDCList();
        } else {
            Log.d(TAG, "onDataCenterRead, dc list: " + dataCenters);
            mDcServerList = ServerListHelper.parseServerList(this, dataCenters);
            PreferenceUtils.setCurrentRegion(this, mPreHelper.getManualGateway());
            mSpinner.updateServerList(mDcServerList, mPreHelper.getManualGateway());
            mSpinner.setRecommendedServer(ServerListHelper.getDefaultRecommendServer(this));
            mSpinner.setVisibility(View.VISIBLE);

            // A changed set invalidates the earlier invokeMavenV2 result, so the next enableMaven
            // or certificate check calls it again.
            if (!mPreHelper.getDCDataset().equals(dataCenters)) {
                mPreHelper.setDCDataset(dataCenters);
                isInovkeMarven = false;
            }
            // The spinner now shows a region, so the VPN state can be drawn on the map.
            updateVPNStateUI();
        }
    }

    /**
     * Runs once per activity instance unless forced after a new certificate download.
     */
    private void doSpeedTest(boolean forceRefresh) {
        Log.d(TAG, "doSpeedTest: " + forceRefresh + ", " + mIsSpeedtestDone);

        if (mIsSpeedtestDone && !forceRefresh) {
            return;
        }

        String deviceId = mPreHelper.uid();
        retrofitYamatoTask.getGatewayList(deviceId, deviceId)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(TMPWPMainActivity.this)))
                .subscribe(result -> {
                    // Only gateway lists for the ovpn protocol feed the recommendation; others are
                    // dropped.
                    if ("ovpn".equals(result.protocol)) {
                        onGatewayListRead(result.getGatewayMap());
                    }
                }, throwable -> Log.e(TAG,"doSpeedTest: " + throwable.getMessage()));
    }

    /**
     * Refetched on every onStart. The result replaces maintenanceRegionMap and sets banner flag 2
     * and the spinner's maintenance look for the saved gateway.
     */
    private void getMaintenanceServerList() {
        retrofitYamatoTask.getMaintenanceServerMap()
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(maintenanceMap -> {
                    maintenanceRegionMap = maintenanceMap;
                    boolean isCurrentServerMaintained = false;
                    String currentGateway = mPreHelper.getManualGateway();
                    if (maintenanceRegionMap.containsKey(currentGateway)) {
                        bannerStatus.updateStatus(2, true);
                        mSpinner.setServerMaintained(true);
                        isCurrentServerMaintained = true;
                    } else {
                        bannerStatus.updateStatus(2, false);
                        mSpinner.setServerMaintained(false);
                    }
                    // Sent once when any region is in maintenance, with the time zone and, if
                    // affected, the saved gateway.
                    if (!maintenanceRegionMap.isEmpty() && !isSentMaintenanceEvent) {
                        Bundle b = new Bundle();
                        b.putString("name", "ServerMaintenance");
                        b.putString("timezone", ZoneId.systemDefault().getId());
                        b.putBoolean("affected", isCurrentServerMaintained);
                        if (isCurrentServerMaintained) {
                            b.putString("Server", currentGateway);
                        }
                        EventHelper.getInstanse().sendEvent("EV_Main_UI", b);
                        isSentMaintenanceEvent = true;
                    }
                    refreshBannerToast();

                    // The maintenance check must run ahead of enableMaven,
                    // so it is started from here after getMaintenanceServerList
                    enableMaven();
                }, throwable -> {
                    Log.e(TAG, "getMaintenanceServerList: " + throwable.getMessage());
                    enableMaven();
                });
    }

    /**
     * Fetched only while the process-wide set is empty, so once it has been filled it is not
     * refreshed.
     */
    private void getSupportSecureDnsRegionList() {
        if (TMPWPApplication.supportRegionCode.isEmpty()) {
            retrofitYamatoTask.getSecureDnsList()
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(regionCode -> {
                        TMPWPApplication.supportRegionCode.addAll(regionCode);
                    }, throwable -> Log.e(TAG,"getSupportSecureDnsRegionList: " + throwable.toString()));
        }
    }

    /**
     * Ranking runs on a background thread and leaves maintenance regions out. The first result
     * becomes the recommendation and a second, if present, the fallback that
     * startYamatoVpnCloudService uses. mIsSpeedtestDone is set before ranking starts.
     */
    private void onGatewayListRead(Map<String, String> gatewayList) {
        new Thread(() -> {
            mIsSpeedtestDone = true;
            ArrayList<String> servers = ServerListHelper.detectRecommendServers(
                    this, gatewayList, maintenanceRegionMap.keySet());
            runOnUiThread(() -> {
                mSpinner.setRecommendedServer(servers.get(0));
                if (servers.size() > 1) mSpinner.setRecommendedServer2nd(servers.get(1));
            });
        }).start();
    }

    /**
     * Needs an unexpired full licence and no pending first automatic-VPN prompt. It then ends in
     * downloadCertificate.
     */
    private void enableMaven() {
        Boolean isFullLicense = njm.isUnexpiredFullLicense();
        Log.d(TAG, String.format("enableMaven, isInvoked: %s, isUnexpiredFullLicense: %s", isInovkeMarven, isFullLicense));
        if (!njm.isUnexpiredFullLicense()) {
            Log.d(TAG, "user is not full license");
            return;
        }

        if (SharedFileControl.askAutoVPNDialog()) {
            Log.d(TAG, "skip enable maven when first time auto vpn dialog popup.");
            return;
        }

        // Once invokeMavenV2 has succeeded in this process it is skipped. A false result stops
        // quietly, while an error shows DIALOG_MAVEN_ERROR.
        if (isInovkeMarven) {
            downloadCertificate();
        } else {
            njm.invokeMavenV2(false, TAG)
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(result -> {
                        if (result) {
                            isInovkeMarven = true;
                            downloadCertificate();
                        }
                    }, throwable -> {
                        showDialog(DIALOG_MAVEN_ERROR);
                        Log.e(TAG, "enableMaven fail", throwable);
                    });
        }
    }

    /**
     * Passes the current network, the connection state and the report rows to IssueActivity.
     */
    private void launchIssueReportActivity() {
        IssueActivity.start(this, connectedWiFiObj, VPNViewState.isConnected(), reportDataList);
    }

    /**
     * True whenever a network object is known, whether Wi-Fi or mobile.
     */
    public boolean getIsConnected() {
        return connectedWiFiObj != null;
    }

    /**
     * Recomputes the cached flag from connectedWiFiObj on every call.
     */
    public boolean getIsMobileMode() {
        isMobileMode = connectedWiFiObj != null && connectedWiFiObj.isMobile();
        return isMobileMode;
    }

    /**
     * Uses the same state numbers as the VPN-state broadcast: 17 shows the on state and 18 the off
     * state.
     */
    @Subscribe
    public void onEventMainThread(VPNStateEvent event) {
        if (event.getVpnState() == 17) {
            showVPNOn();
        } else if (event.getVpnState() == 18) {
            showVPNOff();
        }
    }

    /**
     * Ignored on mobile data or with no network. Only a request to turn always-on on does
     * anything: the SSID is added if missing and the VPN is started.
     */
    @Subscribe
    public void onEventMainThread(SetAlwaysOnEvent event) {
        if (connectedWiFiObj != null && !getIsMobileMode()) {
            String SSID = connectedWiFiObj.ssid;
            if (event.getIsAlwaysOn()) {
                if (!ssidManager.isSSIDExistInAlwaysOnList(SSID)) {
                    ssidManager.addAlwaysOnSSID(SSID);
                }
                // Reset the UI state so pressControlAction turns the VPN on
                VPNViewState = VpnStateService.State.DISABLED;
                pressControlAction();
            }
        }
    }

    /**
     * Counts rows with a non-zero icon; showVPNOff and updateUIOff use the count for the bubble
     * number.
     */
    private int getIssueCount() {
        int issueCount = 0;

        for (int i = 0; i < reportDataList.size(); i++) {
            if (reportDataList.get(i).getIcon() != 0) {
                issueCount++;
            }
        }

        return issueCount;
    }

    /**
     * With no network object the answer is false, for this list and for the always-off list below.
     */
    private boolean isSSIDExistInAlwaysOnList(SSIDManager.WiFiInfoObject wifiInfo) {
        if (wifiInfo != null) {
            return ssidManager.isSSIDExistInAlwaysOnList(wifiInfo.ssid);
        }
        return false;
    }

    private boolean isSSIDExistInAlwaysOffList(SSIDManager.WiFiInfoObject wifiInfo) {
        if (wifiInfo != null) {
            return ssidManager.isSSIDExistInAlwaysOffList(wifiInfo.ssid);
        }

        return false;
    }

    /**
     * For SSS-P or SSS-S licences in builds that support SSS, shows the icon, gold for SSS-P,
     * which opens the portal, and shows the intro popup until it has occurred once.
     */
    private void initSSSBoy() {
        SharedFileControl.LICENSE_PACKAGE lp_in_use = SharedFileControl.getLicenseInUse();
        Boolean isSSS_P = lp_in_use.equals(SharedFileControl.LICENSE_PACKAGE.SSS_P);
        Boolean isSSS_S = lp_in_use.equals(SharedFileControl.LICENSE_PACKAGE.SSS_S);
        Boolean hasPopup = SharedFileControl.hasSSSPopupOccurred();

        if (GlobalConstraints.isSupportSSS() && (isSSS_P || isSSS_S)) {
            ImageView ivSSSIcon = findViewById(R.id.sss_boy_icon);
            if (isSSS_P) {
                ivSSSIcon.setImageResource(R.drawable.btn_sss_boy_gold_28);
            }
            ivSSSIcon.setVisibility(View.VISIBLE);
            ivSSSIcon.setOnClickListener(v -> {
                gotoSSSPortal(true);
            });

            if (!hasPopup) {
                showSSSPopup(isSSS_P);
            }
        }
    }

    /**
     * The popup screen receives whether the licence is the premium SSS-P kind.
     */
    private void showSSSPopup(Boolean isSSS_P) {
        Log.d(TAG, "showSSSPopup");
        Intent i = new Intent(this, SSSPopupActivity.class);
        i.putExtra("isPremium", isSSS_P);
        startActivity(i);
    }

    /**
     * Opens the portal URL for this product id and reports the click to analytics and telemetry.
     */
    private void gotoSSSPortal(boolean isSSS_P) {
        String pcID = this.getString(R.string.my_portal_url, mPreHelper.pid());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(pcID);
        intent.setData(uri);

        String CHROME_PACKAGE = "com.android.chrome";

        intent.setPackage(CHROME_PACKAGE);
        // Prefers the named browser package when it can handle the link, and otherwise lets any
        // handler open it.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            intent.setPackage(null);
            startActivity(intent);
        }

        Bundle bundle = new Bundle();
        bundle.putString("name", "SSSBoyClick" + (isSSS_P ? "P" : "S"));
        EventHelper.getInstanse().sendEvent("EV_SSS_Boy", bundle);

        new TelemetryCollector.ParamBuilder(this, "MainUI", "ClickSSSIcon")
                .setBasicInfo()
                .addAdditionalInfo("Source", "sss")
                .addAdditionalInfo("isSSSLicense", "true")
                .addAdditionalInfo("isPremium", String.valueOf(isSSS_P))
                .send();
    }
}
