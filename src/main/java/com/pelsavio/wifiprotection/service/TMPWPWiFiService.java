package com.pelsavio.wifiprotection.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.DummyActivity;
import com.pelsavio.provider.ProtectionMetaData;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.WiFiDetection.DetectionInterface;
import com.pelsavio.service.WiFiDetection.SecurityWiFiResult;
import com.pelsavio.service.WiFiDetection;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.YamatoCloudVPN;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.event.VPNStateEvent;
import com.pelsavio.wifiprotection.notification.NotificationHandler;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class TMPWPWiFiService extends Service {
    private static final String TAG = "TMPWPWiFiService";
    private static final String NOTIFICATION_CHANNEL_ID = "service_channel";
    /**
     * Set true in onCreate and false in onDestroy, and read through isServiceRunning; being
     * static, it describes the service in this process only.
     */
    private static Boolean isRunning = false;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Minimum gap in milliseconds between two VPN start or stop requests; doInvokeVPN and stopVPN
     * both compare against connectTimestamp, so with 1 a second request in the same or the next
     * millisecond is dropped.
     */
    private static final long unitValue = 1;
    private NetworkJobManager networkJobManager;
    private String deviceId;
    private RetrofitYamatoTaskImpl retrofitYamatoTask;
    private PreferenceHelper mPreHelper;
    /**
     * Holds the certificate and gateway-list chains started by certificateCheckBeforeStartVpn;
     * onDestroy clears it, which disposes any chain still running.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    private WiFiStateReceiver receiver;
    /**
     * Last known network: seeded in onCreate, replaced on each network or alarm broadcast, and
     * read by the detection callback, notifyWifiIssue, startVPN and the state 20 event. On mobile
     * data it holds the mobile info object.
     */
    private SSIDManager.WiFiInfoObject currentWiFi;
    /**
     * Broadcast with no extras after each finished Wi-Fi detection and after each mobile check.
     */
    public static final String WIFI_CHECK_FINISH = "com.pelsavio.wifiprotection.service.WIFI_CHECK_FINISH";
    /**
     * Disconnect message carried from a state 19 or state 18 broadcast into the next disconnected
     * event; state 18 sends it and then sets it back to null.
     */
    private String msgDetail;
    private Timer mTimer;
    /**
     * Static guard so only one detection or mobile check is queued at a time; set when a check is
     * posted, cleared when it finishes, and also cleared by the hourly timer task.
     */
    private static boolean isScanning = false;
    /**
     * Wall-clock time of the last VPN start or stop request that passed the unitValue throttle,
     * shared by doInvokeVPN and stopVPN.
     */
    private static long connectTimestamp = 0;
    /**
     * Set by VPN-state broadcasts, true on state 17 and false on state 18. While true, alarm
     * checks skip detection, and a network broadcast with a new SSID stops the VPN.
     */
    public static boolean isVPNConnected = false;

    /**
     * Schedules a task on mTimer that clears isScanning at once and then every 3,600,000 ms (one
     * hour). A flag left set, for example when the detection callback returns early, is released
     * within an hour. mTimer must already exist, which onCreate ensures.
     */
    private void setTimerTask() {
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e("reset scanning");
                isScanning = false;
            }
        }, 0, 1000 * 3600);


    }

    /**
     * Sets up in order: running flag and reset timer, job and Retrofit helpers, device id,
     * foreground notification, initial currentWiFi, the two-minute alarm, and last the receiver.
     * This way the fields the receiver reads are filled before it is registered. If no
     * notification can be built, the service still runs but is not promoted to the foreground.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "onCreate");
        isRunning = true;
        mTimer = new Timer();
        setTimerTask();

        networkJobManager = NetworkJobManager.getInstance(TMPWPWiFiService.this.getApplicationContext());
        retrofitYamatoTask = RetrofitYamatoTaskImpl.get(this);

        mPreHelper = PreferenceHelper.getInstance(this);
        deviceId = mPreHelper.uid();

        // Two attempts are allowed at creating the notification channel before giving up.
        Notification notification = createNotification(2);
        if (notification != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the foreground-service type is passed explicitly, here the
                // special-use type.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            Log.d(TAG, "notification is null, fail to start foreground service");
        }

        // Seeds the baseline that the first network broadcast compares against to decide whether
        // the SSID changed.
        currentWiFi = WiFiHelper.getCurrentWiFi(this);

        setCheckAlarm();

        String[] actions = new String[]{
                WiFiStateReceiver.ACTION_NETWORK,
                WiFiStateReceiver.ACTION_VPN_STATE,
                WiFiStateReceiver.ACTION_FEATURE_UPDATE,
                WiFiStateReceiver.ACTION_VPN_SMART_SWITCH,
                WiFiStateReceiver.ACTION_CHECK_WIFI
        };
        receiver = new WiFiStateReceiver();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }

        // Registered on the application context; onDestroy unregisters it on the same context.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), receiver, filter, false);

        // One session-active telemetry event is sent per service creation.
        new TelemetryCollector.ParamBuilder(this, "session", "active")
                .setBasicInfo()
                .send();

    }

    /**
     * Builds the ongoing notification, whose tap opens the app's launch activity. On O and later
     * the channel is looked up or created with low importance and no badge, retried up to
     * retryTime times. Null comes back if NotificationManager is missing or every attempt throws.
     * Example with retryTime 2: attempt 1 throws and is logged, attempt 2 throws and i + 1 = 2
     * reaches the limit, so null is returned and onCreate skips startForeground.
     */
    private Notification createNotification(int retryTime) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, Utils.updatePendingIntentFlag(0));
        NotificationManager nm = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
        if (nm == null) {
            com.pelsavio.vpn.utils.Log.e(TAG, "NotificationManager is null");
            return null;
        }

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ico_notifi_5)
                .setContentTitle(Utils.getNotifyTitle())
                .setContentText(Utils.getNotifyContent())
                .setContentIntent(pendingIntent);
        // Channel, badge and colour are set only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean ok = false;
            // The loop stops as soon as one attempt succeeds; an existing channel is reused, not
            // recreated.
            for (int i = 0; i < retryTime && !ok; i++) {
                try {
                    NotificationChannel mChannel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                    if (mChannel == null) {
                        mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                getString(R.string.notify_tmpwp_service), NotificationManager.IMPORTANCE_LOW);
                        mChannel.setShowBadge(false);
                        nm.createNotificationChannel(mChannel);
                    }

                    ok = true;
                } catch (Exception ex) {
                    com.pelsavio.vpn.utils.Log.e(TAG, "Create notification channel failed, attempt " + (i + 1), ex);
                    if (i + 1 >= retryTime) {
                        com.pelsavio.vpn.utils.Log.e(TAG, "Failed to create notification channel after " + retryTime + " attempts");
                        return null;
                    }
                }
            }
            // Reached only when the loop never runs, that is when retryTime is zero or less.
            if (!ok) {
                return null;
            }

            // The builder is set again with the same title, text and intent, plus badge type,
            // colour and the channel id, which O and later need before a notification is shown.
            builder.setSmallIcon(R.drawable.ico_notifi_5)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setColor(getColor(R.color.notification_icon_bg))
                    .setContentTitle(Utils.getNotifyTitle())
                    .setContentText(Utils.getNotifyContent())
                    .setContentIntent(pendingIntent)
                    .setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        return builder.build();
    }

    /**
     * Releases in-flight certificate chains, the receiver and the reset timer, in that order after
     * the superclass call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        isRunning = false;
        mDisposables.clear();
        BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), receiver);
        mTimer.cancel();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; that restart calls
     * onStartCommand with a null intent, which here only reaches the log.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        return START_STICKY;
    }

    /**
     * No binder is offered, so the service can only be used by starting it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Schedules a repeating broadcast of ACTION_CHECK_WIFI, first at once and then every 120,000
     * ms (2 × 60 × 1000, two minutes); the receiver treats it as a regular check. ELAPSED_REALTIME
     * does not wake the device, so while it sleeps the check waits for the next wake-up.
     */
    private void setCheckAlarm() {
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(WiFiStateReceiver.ACTION_CHECK_WIFI);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                Utils.updatePendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 2 * 60 * 1000, pendingIntent);
    }

    /**
     * Inner, non-static receiver, so it reads and writes the service's fields, such as
     * currentWiFi, msgDetail and the static flags, directly.
     */
    private class WiFiStateReceiver extends BroadcastReceiver {
        public static final String ACTION_ALARM_CHECK_WIFI = "com.pelsavio.alarm.check.wifi";
        public static final String ACTION_NETWORK = "com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION";
        /**
         * Alias of ACTION_ALARM_CHECK_WIFI: the alarm fires this action while onReceive tests for
         * the alarm name, so both must stay equal.
         */
        public static final String ACTION_CHECK_WIFI = ACTION_ALARM_CHECK_WIFI;
        public static final String ACTION_VPN_STATE = "com.pelsavio.vpn.cloud.VPN_STATE_ACTION";
        public static final String ACTION_FEATURE_UPDATE = "com.pelsavio.vpn.cloud.FEATURE_UPDATE_ACTION";
        public static final String ACTION_VPN_SMART_SWITCH = "com.pelsavio.vpn.cloud.VPN_SMART_SWITCH";

        /**
         * Dispatches on the action. Network and alarm broadcasts run the connectivity path;
         * VPN-state broadcasts update connection state, notifications and the content provider;
         * feature-update and smart-switch broadcasts only send analytics events. Broadcasts
         * without an action are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            Log.d(TAG, "WiFiStateReceiver onReceive, action: " + action);
            Log.d(TAG, "WiFiStateReceiver onReceive, extras:" + Utils.dumpBundle2String(intent.getExtras()));
            // Survey and permission work run before the connectivity split; the permission
            // notification, id 785, is posted only while the main screen is not in front.
            if (action.equals(ACTION_NETWORK) || action.equals(ACTION_ALARM_CHECK_WIFI)) {
                InAppSurveyManager.updateSurveyFrom();
                if (!TMPWPApplication.isTMPWPMainInForeground) {
                    InAppSurveyManager.doInAppSurveyRuleInit(getApplicationContext());
                    if (Permission.checkPermissionChange(TMPWPWiFiService.this, false)) {
                        NotificationHandler.sendNormalNotification(context, 785, getString(R.string.permission_notification_title),
                                getString(R.string.permission_notification_desc), "OPEN_APP_PERMISSION_EVENT");
                    }
                }
                SSIDManager manager = new SSIDManager(context);
                // Captured before currentWiFi is replaced below. It is empty when nothing was known, so
                // any non-empty new SSID counts as a change.
                String previousSSID = (currentWiFi != null) ? currentWiFi.ssid : "";
                // A network type in the broadcast wins. The alarm intent carries no extras, so
                // alarm checks fall back to the type of the last known network.
                int network_type = intent.getIntExtra("com.pelsavio.vpn.cloud.NETWORK_TYPE", getDefaultNetworkType());
                // Passed on to doInvokeVPN, which on alarm checks also asks isTMMSVPNEnabled
                // before starting.
                boolean isRegularCheck = ACTION_ALARM_CHECK_WIFI.equals(action);
                if (network_type == 1) {
                    Log.d(TAG, "Connectivity == WIFI");
                    String bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
                    String ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
                    int authType = intent.getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);
                    currentWiFi = new SSIDManager.WiFiInfoObject(ssid, bssid, authType);

                    // When the broadcast lacks the SSID or the BSSID, both are taken from
                    // WifiManager's current connection, which also replaces the one that was
                    // present.
                    if (currentWiFi.ssid == null ||
                            currentWiFi.bssid == null) {
                        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
                        WifiInfo info = wm.getConnectionInfo();
                        currentWiFi.ssid = info.getSSID();
                        currentWiFi.bssid = info.getBSSID();
                    }

                    Log.d(TAG, "previous ssid: " + previousSSID +
                            ", bssid: " + currentWiFi.bssid + ", ssid:" + currentWiFi.ssid + ", auth: " + authType);

                    // if vpn is on and network switching, turn vpn off
                    if (shouldDisconnectVPNOnNetworkChange(action, previousSSID, currentWiFi.ssid)) {
                        stopVPN();
                        NotificationHandler.cancelNotification(context, 784);
                    }
                    // Alarm checks run detection only while no VPN is connected; network
                    // broadcasts always do. In both cases nothing is scanned while the main screen
                    // is in front.
                    if (!isVPNConnected || action.equals(ACTION_NETWORK)) {
                        if (!TMPWPApplication.isTMPWPMainInForeground) {
                            // start detection
                            Log.d(TAG, "start scan");

                            // The helper activity is started from a service context, which needs
                            // FLAG_ACTIVITY_NEW_TASK; NO_HISTORY keeps it off the back stack.
                            if (TMPWPMainActivity.getInstance() == null && DummyActivity.getInstance() == null) {
                                Intent intent2 = new Intent(TMPWPWiFiService.this, DummyActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent2);
                            }

                            // Built on every broadcast but executed only when no scan is running.
                            // Its callback settles the VPN and notification and ends by clearing
                            // isScanning, except on the early return below.
                            final WiFiDetection detection = new WiFiDetection(new DetectionInterface() {
                                @Override
                                public void processFinish(SecurityWiFiResult output) {
                                    // Returning here skips the finish broadcast and leaves
                                    // isScanning set until the hourly timer task clears it.
                                    if (currentWiFi == null) {
                                        return;
                                    }
                                    Log.e(TAG, output.toString());
                                    Bundle bundle = new Bundle();

                                    if (output.ssid != null) {
                                        bundle.putString("ssid", output.ssid);
                                    }
                                    if (output.bssid != null) {
                                        bundle.putString("bssid", output.bssid);
                                    }
                                    if (output.isSuccessful) {
                                        bundle.putString("isSecure", "1");
                                    } else {
                                        bundle.putString("isSecure", "0");
                                    }
                                    // isSecure is 1 when detection succeeded and 0 otherwise; ssid
                                    // and bssid are added only when detection reported them.
                                    EventHelper.getInstanse().sendEvent("EV_WiFi_Connect", bundle);

                                    // A captive portal with no working internet takes priority
                                    // over the clean and risky branches: the no-internet
                                    // notification is posted and the VPN is stopped.
                                    if (output.isCaptive && !Utils.isNetAvailable(context)) {
                                        Log.d(TAG, "isCaptive");
                                        String text = getString(R.string.notification_no_internet);
                                        NotificationHandler.sendBSSIDNotification(context, 784,
                                                text, currentWiFi, "", "");
                                        stopVPN();
                                    } else if (output.isSuccessful) {
                                        Log.d(TAG, "WiFi No issue");
                                        // Always-on needs an SSID, an encryption value other than
                                        // 2, and a listed SSID. Example: a listed, unpaused SSID
                                        // gives alwaysOn true, so stopVPN is skipped and
                                        // doInvokeVPN runs; the same SSID while paused is stopped
                                        // and only logged.
                                        boolean alwaysOn = output.ssid != null && output.isWiFiEncrypted != 2
                                                && manager.isSSIDExistInAlwaysOnList(output.ssid);
                                        if (!alwaysOn || TextUtils.equals(output.ssid, TMPWPApplication.PAUSED_SSID)) {
                                            stopVPN();
                                        }
                                        if (alwaysOn) {
                                            if (!TextUtils.equals(output.ssid, TMPWPApplication.PAUSED_SSID)) {
                                                TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");
                                                doInvokeVPN(isRegularCheck, output);
                                            } else {
                                                Log.d(TAG, "current ssid " + TMPWPApplication.PAUSED_SSID + " manually paused");
                                            }
                                        }

                                        // A clean result removes any earlier Wi-Fi notification,
                                        // also when the VPN was just started.
                                        NotificationHandler.cancelNotification(context, 784);
                                    } else {
                                        // For a risky network the checks run in order and the
                                        // first match decides: always-on list, then one-time
                                        // protection for this SSID, then the always-off list, then
                                        // the risk flag with the auto-protection setting.
                                        Log.d(TAG, "WiFi have issue");
                                        if (manager.isSSIDExistInAlwaysOnList(output.ssid)) {
                                            Log.d(TAG, "isSSIDExistInUntrustList " + output.ssid);
                                            if (!TextUtils.equals(output.ssid, TMPWPApplication.PAUSED_SSID)) {
                                                TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");
                                                doInvokeVPN(isRegularCheck, output);
                                            } else {
                                                Log.d(TAG, "current ssid " + TMPWPApplication.PAUSED_SSID + " manually paused");
                                            }
                                        } else if (TMPWPPrefUtils.getOnetimeProtection(context) &&
                                                TMPWPPrefUtils.getOnetimeProtectionSSID(context).equals(output.ssid)) {
                                            Log.d(TAG, "OnetimeProtection " + output.ssid);
                                            // One-time protection starts the VPN only in the
                                            // background and when not already connected; unlike
                                            // the other branches, it leaves the one-time setting
                                            // in place.
                                            if (!TMPWPApplication.isTMPWPMainInForeground && !isVPNConnected) {
                                                doInvokeVPN(isRegularCheck, output); //  when auto protection off but allow one time protection
                                            }
                                        } else if (manager.isSSIDExistInAlwaysOffList(output.ssid)) {
                                            Log.d(TAG, "isSSIDExistInTrustList " + output.ssid);
                                            // Always-off clears any one-time protection and stops
                                            // the VPN.
                                            TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");
                                            stopVPN();
                                        } else if (output.isWiFiRiskWithoutUnknownWiFi) {
                                            // Always On list SSIDs have priority over autoprotect mode.
                                            // Unsafe WiFi detected but SSID is in "Always Off" list → respect user setting, do not invoke VPN.
                                            // Only apply autoprotect mode logic when SSID is not in "Always Off" list.
                                            if (!manager.isSSIDExistInAlwaysOffList(output.ssid)) {
                                                if (TMPWPPrefUtils.getSettingsAutoWiFiProtection(TMPWPWiFiService.this)) {
                                                    // if not paused
                                                    if (!TextUtils.equals(output.ssid, TMPWPApplication.PAUSED_SSID)) {
                                                        Log.e("getSettingsAutoWiFiProtection");
                                                        TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");
                                                        doInvokeVPN(isRegularCheck, output);
                                                    } else {
                                                        Log.d(TAG, "auto vpn on, but current ssid " + TMPWPApplication.PAUSED_SSID + " manually paused");
                                                    }
                                                } else {
                                                    Log.d(TAG, "getSettingsAutoWiFiProtectionOff");
                                                    // With auto protection off, the user is only
                                                    // notified of the issue.
                                                    notifyWifiIssue(context);
                                                }
                                            } else {
                                                Log.d(TAG, "WiFi risk detected but SSID is in Always Off list, respect user setting");
                                            }
                                        }
                                    }
                                    // Recorded for every completed detection with whatever SSID
                                    // detection reported, even null.
                                    PreferenceHelper.getInstance(context).setLastSecureSSIDForNotification(output.ssid);
                                    sendBroadcast(new Intent(WIFI_CHECK_FINISH));
                                    isScanning = false;
                                }
                            });

                            // Set before posting, so broadcasts that arrive during the one-second
                            // delay or during the scan itself only log.
                            if (!isScanning) {
                                isScanning = true;

                                (new Handler()).postDelayed(() -> {
                                    // Runs after 1 s on the looper of the thread that ran
                                    // onReceive. The currentWiFi field is read at this point, not at post
                                    // time, so a newer broadcast within that second changes which
                                    // network is scanned.
                                    Log.d(TAG, "Connectivity == GoWiFiDetection");
                                    detection.execute(currentWiFi);
                                }, 1000);
                            } else {
                                Log.d(TAG, "is scanning. no again");
                            }
                        } else {
                            Log.d(TAG, "App in foreground, not scan");
                        }
                    }
                } else if (network_type == 2) {
                    Log.d(TAG, "Connectivity == MOBILE");
                    // currentWiFi now describes the mobile connection, so later alarm checks and SSID
                    // comparisons start from it.
                    currentWiFi = SSIDManager.WiFiInfoObject.getMobileInfoObject();
                    if (shouldDisconnectVPNOnNetworkChange(action, previousSSID, currentWiFi.ssid)) {
                        stopVPN();
                        NotificationHandler.cancelNotification(context, 784);
                    }
                    if (!isVPNConnected || action.equals(ACTION_NETWORK)) {
                        if (!TMPWPApplication.isTMPWPMainInForeground) {
                            // start detection
                            Log.d(TAG, "start scan");

                            if (TMPWPMainActivity.getInstance() == null && DummyActivity.getInstance() == null) {
                                Intent intent2 = new Intent(TMPWPWiFiService.this, DummyActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent2);
                            }

                            // Mobile data has no detection: after 1200 ms the VPN is stopped and
                            // the finish broadcast sent, under the same scan guard and foreground
                            // rules as Wi-Fi.
                            if (!isScanning) {
                                isScanning = true;
                                (new Handler()).postDelayed(() -> {
                                    Log.d(TAG, "Connectivity == GoMobileDetection");
                                    stopVPN();
                                    sendBroadcast(new Intent(WIFI_CHECK_FINISH));
                                    isScanning = false;
                                }, 1200);
                            } else {
                                Log.e("is scanning. no again");
                            }
                        } else {
                            Log.d(TAG, "App in foreground, not scan");
                        }
                    }
                } else {
                    // Any other type, including 3 from getDefaultNetworkType when no network is
                    // known, is only logged.
                    Log.d(TAG, "network info type: " + network_type);
                }
            } else if (action.equals(ACTION_VPN_STATE)) {
                // state and errorCode default to -1 when missing; a state outside 17 to 20 falls
                // through to writing 0 to the provider.
                int state = intent.getIntExtra("VPN_STATE", -1);
                int errorCode = intent.getIntExtra("VPN_ERROR_CODE", -1);
                Bundle stateDetails = intent.getBundleExtra("VPN_DETAILS");
                String region = intent.getStringExtra("VPN_REGION");
                Bundle retryInfo = intent.getBundleExtra("VPN_RETRY_INFO");
                Log.d(TAG, "VPN_STATE_ACTION: " + state);
                Log.d(TAG, "VPN_ERROR_CODE: " + errorCode);
                Log.d(TAG, "VPN_DETAILS: " + Utils.dumpBundle2String(stateDetails));

                // States 17 and 18 report against the last stored detection result rather than
                // currentWiFi. An empty string means nothing is stored, and no notification is sent.
                String LastWiFiDetectionResultString = PreferenceHelper.getInstance(context).getLastWiFiDetectionResult();
                SecurityWiFiResult output = SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(LastWiFiDetectionResultString);
                if (state == 17) {
                    // Connected: the flag is set before anything else, the UI is told through
                    // EventBus, and the provider flag becomes 1.
                    isVPNConnected = true;
                    boolean isSwitchRegion = intent.getBooleanExtra("VPN_IS_SWITCH_REGION", false);
                    EventBus.getDefault().post(new VPNStateEvent().setVpnState(state));
                    updateProtectionEnableForTMMS("1");
                    EventHelper.sendVPNConnectedEvent(context, region, TMPWPApplication.VPN_METHOD, stateDetails.getInt("VPN_PROTOCOL", -1), retryInfo);
                    Log.d(TAG, "VPN_CONNECTED");
                    if (isSwitchRegion) {
                        SharedFileControl.setShowSwitchRegion(true);
                    }

                    // send EV_VPN_Usage event after connected
                    if (!LastWiFiDetectionResultString.equals("") && !output.bssid.equals("")) {
                        // Reached only when a result was stored and its BSSID is non-empty; the
                        // stored-string test comes first, so output.bssid is read only then. The
                        // usage type is the first match of: success as Manually, encryption 0 as
                        // NoPassword, 3 as WeakPassword, SSL strip, fake captive, then
                        // NonTrustList for always-on SSIDs or Manually otherwise. Example: a
                        // failed result with encryption 3 and SSL strip reports WeakPassword.
                        SSIDManager.WiFiInfoObject temp = new SSIDManager.WiFiInfoObject();
                        temp.bssid = output.bssid;
                        temp.ssid = output.ssid;
                        Bundle vpnBundle = new Bundle();
                        if (output.isSuccessful) {
                            vpnBundle.putString("type", "Manually");
                        } else if (output.isWiFiEncrypted == 0) {
                            vpnBundle.putString("type", "NoPassword");
                        } else if (output.isWiFiEncrypted == 3) {
                            vpnBundle.putString("type", "WeakPassword");
                        } else if (output.isSSLStrip) {
                            vpnBundle.putString("type", "SSLPinning");
                        } else if (output.isFakeCaptive) {
                            vpnBundle.putString("type", "FakeCaptive");
                        } else {
                            SSIDManager ssidManager = new SSIDManager(getApplicationContext());
                            if (ssidManager.isSSIDExistInAlwaysOnList(temp.ssid)) {
                                vpnBundle.putString("type", "NonTrustList");
                            } else {
                                vpnBundle.putString("type", "Manually");
                            }
                        }

                        EventHelper.getInstanse().sendEvent("EV_VPN_Usage", vpnBundle);
                    }

                    // The connected notification, id 784, is posted only in the background and
                    // only for a stored result with a BSSID; its text depends on whether that
                    // result was clean.
                    if (!TMPWPApplication.isTMPWPMainInForeground) {
                        if (LastWiFiDetectionResultString.equals("")) {
                            Log.e("LastWiFiDetectionResultString empty");
                        } else {
                            Log.e("LastWiFiDetectionResultString: " + LastWiFiDetectionResultString);
                            if (output.bssid.equals("")) {
                                Log.e("LastWiFiDetectionResultString bssid empty");
                            } else {
                                Log.e(output.toString());
                                String SSID = output.ssid;
                                SSIDManager.WiFiInfoObject objTemp = new SSIDManager.WiFiInfoObject();
                                objTemp.bssid = output.bssid;
                                objTemp.ssid = output.ssid;

                                // Encryption value 2 swaps in the unidentified-Wi-Fi label for the
                                // message text only; objTemp keeps the real SSID.
                                if (output.isWiFiEncrypted == 2) {
                                    SSID = getString(R.string.unidentified_wifi);
                                }
                                if (output.isSuccessful) {
                                    Log.d(TAG, "Send Notification when auto connected VPN no issue");
                                    String text = getString(R.string.notification_connect_vpn_and_always_on_wifi_no_issue);
                                    NotificationHandler.sendBSSIDNotification(context, 784,
                                            text, objTemp, "", "");
                                } else {
                                    Log.d(TAG, "Send Notification when auto connected VPN have issue");
                                    String text = getString(R.string.notification_connect_vpn_and_always_on_wifi_have_issue, SSID);
                                    NotificationHandler.sendBSSIDNotification(context, 784,
                                            text, objTemp, "", "");
                                }
                            }
                        }

                    }
                } else if (state == 18) {
                    // The state's own message, when present, replaces one left by an earlier state
                    // 19, and is cleared after the event. Example: state 19 with message X, then
                    // state 18 without one, reports X.
                    String msg = stateDetails.getString("VPN_MSG");
                    if (!TextUtils.isEmpty(msg)) {
                        msgDetail = msg;
                    }
                    isVPNConnected = false;
                    updateProtectionEnableForTMMS("0");
                    EventHelper.sendVPNDisconnectedEvent(context, region, errorCode, msgDetail, retryInfo);
                    msgDetail = null;
                    Log.e("VPN_DISCONNECTED");
                    // Error code 1 gives no notification; other codes do while in the background,
                    // with SSL-strip, blocked-port or generic text, checked in that order.
                    if (!TMPWPApplication.isTMPWPMainInForeground && errorCode != 1) {
                        Log.e("VPN_DISCONNECTED have Problem");
                        if (LastWiFiDetectionResultString.equals("")) {
                            Log.e("LastWiFiDetectionResultString empty");
                        } else {
                            Log.e("LastWiFiDetectionResultString: " + LastWiFiDetectionResultString);
                            if (!output.bssid.equals("")) {
                                String SSID = output.ssid;
                                SSIDManager.WiFiInfoObject objTemp = new SSIDManager.WiFiInfoObject();
                                objTemp.bssid = output.bssid;
                                objTemp.ssid = output.ssid;


                                if (output.isWiFiEncrypted == 2) {
                                    SSID = getString(R.string.unidentified_wifi);
                                }
                                if (output.isSSLStrip) {
                                    Log.e("Send Notification when can not connected VPN, isSSLStrip ");
                                    String text = getString(R.string.notification_connect_vpn_fail_and_mitm, SSID);
                                    NotificationHandler.sendBSSIDNotification(context, 784,
                                            text, objTemp, getString(R.string.notification_connect_vpn_fail_network_btn), "notification_action_go_to_network_setting");
                                } else if (output.isIPSecPort) {
                                    Log.e("Send Notification when can not connected VPN, isIPSecPort ");
                                    String text = getString(R.string.notification_connect_vpn_fail_and_port_block);
                                    NotificationHandler.sendBSSIDNotification(context, 784,
                                            text, objTemp, getString(R.string.notification_connect_vpn_fail_network_btn), "notification_action_go_to_network_setting");
                                } else {
                                    Log.e("Send Notification when can not connected VPN");
                                    String text = getString(R.string.notification_connect_vpn_fail);
                                    NotificationHandler.sendBSSIDNotification(context, 784,
                                            text, objTemp, "", "");
                                }
                            }
                        }
                    }
                } else if (state == 19) {
                    String msg = stateDetails.getString("VPN_MSG");
                    if (!TextUtils.isEmpty(msg)) {
                        msgDetail = msg;
                    }

                    // State 19 only stores the message and sets VPN_METHOD to Integer.MAX_VALUE;
                    // the connected and intended events read that field.
                    TMPWPApplication.VPN_METHOD = Integer.MAX_VALUE;
                } else if (state == 20) {
                    int techType = stateDetails.getInt("VPN_PROTOCOL", -1);
                    // The intended event uses currentWiFi, not the stored detection result.
                    EventHelper.sendVPNIntendedEvent(context, currentWiFi, TMPWPApplication.VPN_METHOD, techType, retryInfo);
                } else {
                    updateProtectionEnableForTMMS("0");
                }
            } else if (action.equals(ACTION_FEATURE_UPDATE)) {
                String feature = intent.getStringExtra("feature");
                boolean enabled = intent.getBooleanExtra("enabled", false);
                boolean isSuccess = intent.getBooleanExtra("success", false);
                String msg = intent.getStringExtra("errMsg");
                // A missing error message is sent as an empty string; feature is passed as
                // received, even null.
                msg = (msg == null) ? "" : msg;

                Bundle b = new Bundle();
                b.putString("feature", feature);
                b.putBoolean("enabled", enabled);
                b.putBoolean("success", isSuccess);
                b.putString("Message", msg);
                Log.d(TAG, "FEATURE_UPDATE_ACTION: " + feature + " " + Boolean.toString(enabled));
                Log.d(TAG, "FEATURE_UPDATE_SUCCESS: " + isSuccess);
                Log.d(TAG, "FEATURE_UPDATE_MSG: " + msg);

                EventHelper.getInstanse().sendEvent("EV_WiFi_VPN_Feature_Update", b);
            } else if (TextUtils.equals(ACTION_VPN_SMART_SWITCH, action)) {
                int type = intent.getIntExtra("VPN_PROTOCOL", -1);
                // The protocol name is only logged; the event carries no details.
                final String to = Utils.runningType2String(type);
                Log.d(TAG, "switch to: " + to);
                EventHelper.getInstanse().sendEvent("EV_Smart_Switch_Protocol");
            }
        }

        private int getDefaultNetworkType() {
            // Maps the last known network to the codes tested in onReceive: 1 takes the Wi-Fi
            // path, 2 the mobile path, and 3 (no currentWiFi yet) is only logged.
            return currentWiFi == null ? 3 : currentWiFi.isMobile() ? 2 : 1;
        }
    }

    private void notifyWifiIssue(Context context) {
        // The message is formatted with the app name, not the network's SSID, and is attached to
        // currentWiFi.
        final String ssid = getString(R.string.app_name);
        // Uses id 784, the same id as the other Wi-Fi notifications and the cancel calls in this
        // class.
        NotificationHandler.sendBSSIDNotification(context, 784,
                getString(R.string.notification_detected_wifi_security_issues, ssid), currentWiFi, null, null);
    }

    /**
     * Writes the encrypted flag string, 1 or 0, to every row of the protection provider, since no
     * selection is given. It then reads the column back only to log the row count.
     */
    private void updateProtectionEnableForTMMS(String enableString) {
        Log.e(TAG, "updateProtectionEnable");
        ContentValues values = new ContentValues();
        // encryptStr receives the plain text and its length, which is 1 for either value.
        values.put("ProtectionEnable", TmEncrypt.encryptStr(enableString, enableString.length()));
        getContentResolver().update(ProtectionMetaData.CONTENT_URI, values, null, null);

        String[] projection = {"ProtectionEnable"};
        Cursor cursor = getContentResolver().query(ProtectionMetaData.CONTENT_URI,
                projection, null, null, null);

        int count = cursor.getCount();
        Log.e("ProtectionEnableCount", String.valueOf(count));

        while (cursor.moveToNext()) {
            Log.e(TAG, "ProtectionEnableForTMMS");
        }
        cursor.close();
    }

    /**
     * True only for a network broadcast while connected and with a different SSID. Example: A then
     * B while connected gives true; A then A, or any alarm broadcast, gives false.
     * TextUtils.equals treats two nulls as equal.
     */
    private boolean shouldDisconnectVPNOnNetworkChange(String action, String previousSSID, String currentSSID) {
        String ACTION_NETWORK = WiFiStateReceiver.ACTION_NETWORK;
        return ACTION_NETWORK.equals(action) && isVPNConnected && !TextUtils.equals(previousSSID, currentSSID);
    }

    /**
     * Starts the VPN only with a full, unexpired license, a known BSSID and the main screen in the
     * background; with a lapsed license the request becomes an issue notification. The status
     * check runs on a new thread. The VPN is started only if it is off, and on alarm checks only
     * if isTMMSVPNEnabled also reports off.
     */
    private void doInvokeVPN(boolean isRegularCheck, final SecurityWiFiResult output) {
        if (!LicenseManager.isUnexpiredFullLicense(this)) {
            Log.d(TAG, "doInvokeVPN: license expired");
            notifyWifiIssue(this);
            return;
        }

        // A null BSSID or this fixed value is handled as unknown Wi-Fi, and no VPN is started.
        if (output.bssid == null || output.bssid.equals("02:00:00:00:00:00")) {
            Log.d("doInvokeVPN on unknown Wi-Fi, skip it");
            return;
        }
        if (!TMPWPApplication.isTMPWPMainInForeground) {
            long now = System.currentTimeMillis();
            Log.d("connectTimestamp:", String.valueOf(connectTimestamp));
            Log.d("now:", String.valueOf(now));
            // Throttle shared with stopVPN. Example: connectTimestamp 1000 and now 1001 gives 1,
            // not above unitValue, so the request is dropped; now 1002 passes and stores 1002.
            if ((now - connectTimestamp) > unitValue) {
                connectTimestamp = now;
                new Thread(() -> YamatoCloudVPN.getStatus(this, (vpnReady, vpnState) -> {
                    Log.d(TAG, "getStatus: " + vpnState);

                    boolean isTMMSOn = false;
                    if (isRegularCheck) {
                        isTMMSOn = isTMMSVPNEnabled(this);
                    }
                    if (vpnState.isOff() && !isTMMSOn) {
                        // The foreground flag is read again here, when the status answer arrives,
                        // not at call time.
                        if (!TMPWPApplication.isTMPWPMainInForeground) {
                            certificateCheckBeforeStartVpn();
                        }
                    }
                })).start();
                Log.e(TAG, "doInvokeVPN!!");
            } else {
                Log.d(TAG, "doInvokeVPN But two events are too closed");
            }
            Log.d(TAG, "doInvokeVPN ... main activity is in background");
        } else {
            Log.d(TAG, "don't doInvokeVPN ... main activity running");
        }
    }

    /**
     * Sends stop command 3 to YamatoCloudVpnService, but only in the background, past the same
     * throttle as doInvokeVPN, and when getStatus reports the VPN ready. getStatus is called
     * directly here, not on a new thread, and a stop that passes the throttle drops a start issued
     * in the next millisecond.
     */
    private void stopVPN() {
        if (!TMPWPApplication.isTMPWPMainInForeground) {
            long now = System.currentTimeMillis();
            if ((now - connectTimestamp) > unitValue) {
                connectTimestamp = now;
                YamatoCloudVPN.getStatus(this, (vpnReady, vpnState) -> {
                    Log.d(TAG, "stopVPN, vpn state: " + vpnReady);
                    if (vpnReady) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
                        Intent intent = new Intent(this, YamatoCloudVpnService.class);
                        intent.putExtras(bundle);
                        Utils.startServiceWrapper(this, intent);
                        Log.d(TAG, "STOP VPN SERVICE");
                    }
                });
            } else {
                Log.d(TAG, "...stopVPN But two events are too closed");
            }
            Log.d(TAG, " stop ... main activity is in background");
        } else {
            Log.d(TAG, " don't stop ... main activity running");
        }
    }

    /**
     * When every certificate is present, the VPN starts at once. Otherwise the certificates are
     * cleared and a chain runs: invokeMavenV2, then certificate download for this device, then the
     * gateway list, with startVPN only on a successful list. A failure at any step, including the
     * RuntimeExceptions thrown inside the chain, reaches the error handler, which reports it as
     * EV_Get_GatewayList with success false.
     */
    private void certificateCheckBeforeStartVpn() {
        Log.d(TAG, "certificateCheckBeforeStartVpn");
        if (!YamatoCertManager.isAllCertsReady(this)) {
            Log.d(TAG, "certificateCheckBeforeStartVpn not ready");
            EventHelper.getInstanse().sendEvent("EV_Cert_Not_Ready");
            // clear certs when not ready
            YamatoCertManager.clearAllFiles(this);
            // invoke maven first, then download the certs and fetch the gateway list
            Disposable disposable = networkJobManager.invokeMavenV2(false, "TMPWPWiFiService")
                    .flatMap(isInvokeMavenOK -> {
                        if (!isInvokeMavenOK) {
                            throw new RuntimeException("Invoke maven failed");
                        }
                        Log.d(TAG, "need download cert for " + deviceId);
                        // The device id fills both id parameters, followed by the JP build flag.
                        return retrofitYamatoTask.startDownloadCertsChain(deviceId, deviceId, GlobalConstraints.isJPBuild());
                    })
                    .flatMap(isDownloadCertOK -> {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", isDownloadCertOK);
                        // EV_Cert_Download is sent for both outcomes before a failure ends the
                        // chain.
                        EventHelper.getInstanse().sendEvent("EV_Cert_Download", bundle);
                        if (!isDownloadCertOK) {
                            throw new RuntimeException("Failed to download certs");
                        }
                        Log.d(TAG, "get gatewayList for " + deviceId);
                        return retrofitYamatoTask.getGatewayList(deviceId, deviceId);
                    })
                    .subscribe(gateWayList -> {
                        Log.d(TAG, "certificateCheckBeforeStartVpn: " + gateWayList.message);
                        Bundle bundle = new Bundle();
                        bundle.putString("message", gateWayList.message);
                        bundle.putBoolean("success", gateWayList.isSuccessful());
                        EventHelper.getInstanse().sendEvent("EV_Get_GatewayList", bundle);
                        if (gateWayList.isSuccessful()) {
                            startVPN();
                        }
                    }, throwable -> {
                        // just record exception
                        Log.e(TAG, "certificateCheckBeforeStartVpn: " + throwable.getMessage(), throwable);
                        Bundle bundle = new Bundle();
                        bundle.putString("message", throwable.getMessage());
                        bundle.putBoolean("success", false);
                        EventHelper.getInstanse().sendEvent("EV_Get_GatewayList", bundle);
                    });
            // Kept so onDestroy can dispose the chain if it is still running.
            mDisposables.add(disposable);
        } else {
            Log.d(TAG, "certificateCheckBeforeStartVpn ready -> startVPN");
            startVPN();
        }
    }

    /**
     * Sends start command 2 with the cloud type and device id, then an EV_WiFi_Connect event named
     * Auto_ON_VPN for currentWiFi. The VpnService.prepare result, null when VPN use is already
     * allowed, is only logged.
     */
    private void startVPN() {
        Log.d(TAG, "prepare: " + VpnService.prepare(getApplicationContext()));

        Log.d(TAG, "... startVPN");
        Intent intent = new Intent(this, YamatoCloudVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
        // JP builds always use the smart type; others use the protocol type from preferences.
        if (GlobalConstraints.isJPBuild()) {
            bundle.putString("KEY_VPN_CLOUD_TYPE", "VPN_CLOUD_TYPE_SMART");
        } else {
            bundle.putString("KEY_VPN_CLOUD_TYPE", TMPWPPrefUtils.getProtocolType(this));
        }
        bundle.putString("KEY_DEVICE_ID", PreferenceHelper.getInstance(this).uid());
        intent.putExtras(bundle);
        Utils.startServiceWrapper(this, intent);

        Bundle bundle2 = new Bundle();
        bundle2.putString("name", "Auto_ON_VPN");
        if (currentWiFi != null) {
            if (currentWiFi.ssid != null) {
                bundle2.putString("ssid", currentWiFi.ssid);
            }
            if (currentWiFi.bssid != null) {
                bundle2.putString("bssid", currentWiFi.bssid);
            }
            // Only authType 50 is reported as secure. When currentWiFi is null, the bundle has no ssid,
            // bssid or isSecure.
            if (currentWiFi.authType != 50) {
                bundle2.putString("isSecure", "0");
            } else {
                bundle2.putString("isSecure", "1");
            }
        }
        EventHelper.getInstanse().sendEvent("EV_WiFi_Connect", bundle2);
    }

    /**
     * Goes through every installed package's content providers for an authority matching the
     * pattern below, queries its vpnstate path and treats a vpn_state of 1 as on. Each matching
     * provider overwrites the result, so the last one found decides. With no match the answer is
     * false.
     */
    public static boolean isTMMSVPNEnabled(Context context) {
        boolean isOn = false;
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            for (PackageInfo info : packageInfos) {
                if (info.providers == null) {
                    continue;
                }

                for (ProviderInfo providerInfo : info.providers) {
                    if (providerInfo.authority != null &&
                            providerInfo.authority.contains("tmmspersonal") &&
                            providerInfo.authority.endsWith(".provider.vpn")) {
                        Uri uri = Uri.parse("content://" + providerInfo.authority + "/vpnstate");
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            // only the first row carrying a vpn_state column counts
                            while (cursor.moveToNext()) {
                                int index = cursor.getColumnIndex("vpn_state");
                                if (index < 0) {
                                    continue;
                                }

                                String state = cursor.getString(index);
                                isOn = "1".equals(state);
                                Log.d(TAG, "get " + uri + ": " + state);
                                break;
                            }
                            cursor.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception ends the search, keeping whatever result was reached before it.
            Log.e(TAG, "get vpn status error", ex);
        }
        Log.d(TAG, "isTMMSVPNEnabled: " + isOn);
        return isOn;
    }

    /**
     * Returns the static running flag, true between onCreate and onDestroy.
     */
    public static Boolean isServiceRunning() {
        Log.d("TMPWPWiFiService","fgs service isRunning: " +isRunning);
        return isRunning;
    }
}
