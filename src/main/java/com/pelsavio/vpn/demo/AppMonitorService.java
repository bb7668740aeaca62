/*
 * Starts and stops a VPN according to enabled features, the foreground app and the network. A
 * background thread checks every three seconds: it reads the foreground package, the VPN state
 * from the bound VpnStateService and the network type, then sends a wake or sleep command to
 * TmVpnCommService. Feature switches are static booleans. onStartCommand sets them from integer
 * commands and mirrors them into FeaturePolicyHelper as bit flags, and onCreate reloads them from
 * that mask. Protected-app, ad-block and Wi-Fi whitelist lists arrive as intent extras and are
 * read by each check. Receivers answer connect and secure-app broadcasts and react to connectivity
 * changes, and a second binding to a remote common service is chosen at creation from the recorded
 * VPN owner.
 */
package com.pelsavio.vpn.demo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.common.VpnSqliteAdapter.ProductInfo;
import com.pelsavio.vpn.dryamato.ActivityStatus;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.dryamato.utils.FeatureCommandUtils;
import com.pelsavio.vpn.dryamato.wifimanager.SimpleWifiInfo;
import com.pelsavio.vpn.dryamato.wifimanager.YamatoWifiManager;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.State;

public class AppMonitorService extends Service {

    /**
     * The switches are static, so every instance and the polling thread share them.
     * onStartCommand, disableAllFeatures and getFeaturesSet write them, and isFitVPNEnvironment
     * and wakeUpVPN read them.
     */
    public static boolean isSecureAppEnabled = false;
    public static boolean isProtectInsecureWifi = false;

    public static boolean isWifiWhiteList = false;
    public static boolean isDataCompression = false;
    public static boolean isAdBlock = false;
    public static boolean isKeepVPNOn = false;
    public static boolean isWTP = false;
    /**
     * No start command sets this flag. isFitVPNEnvironment turns it on or off from feature bit 4
     * and the product list, and disableAllFeatures clears it.
     */
    public static boolean isLocalCompatibleFeatureOn = false;

    /**
     * Volatile so a replaced list becomes visible to the polling thread that reads it. Command 9
     * edits a copy and swaps the reference instead of changing the shared list in place.
     */
    private static volatile ArrayList<String> pkgList = new ArrayList<String>();
    private static ArrayList<String> pkgAdBlockList = new ArrayList<String>();
    /**
     * Null until command 12 or 14 delivers a list. isFitVPNEnvironment treats null like an empty
     * whitelist, so any known SSID then counts as not whitelisted.
     */
    private static ArrayList<SimpleWifiInfo> wifiWhiteList;
    /**
     * Maps preset keys such as "google" and "bank" to package names for command 9 and the
     * secure-app query. A missing key yields null from get.
     */
    private static HashMap<String, String> predefineMap = new HashMap<String,String>();

    private final static String TAG = "AppMonitorService";
    private String currentPkg;

    private Handler handler;
    /**
     * START only schedules the first check. CONTINUE runs a check, and each check posts the next
     * CONTINUE three seconds later, so the loop keeps itself going.
     */
    private static final int START = 0;
    private static final int CONTINUE = 1;
    static final int ATS_START = 0;
    static final int ATS_CONTINUE = 1;

    private FeaturePolicyHelper fph;
    private VpnSqliteAdapter vsa;

    private CheckCommandReceiver receiver;
    private BroadcastReceiver wifiReceiver;
    private boolean isServiceStarted = false;
    private final static int STOP = 2;

    private VpnStateService mService;
    /**
     * Guards the writes to mService made in the connection callbacks below.
     */
    private final Object mServiceLock = new Object();
    /**
     * Refreshed only by connectivity broadcasts, so the whitelist test uses the SSID seen at the
     * last network change. It is null before the first such broadcast.
     */
    private String currentWifiSsid = null;


    private boolean isNeedToUpdate = false;
    /**
     * Last alert type chosen by the connect receiver. It persists between broadcasts, so when no
     * branch matches, the previous value (or -1 at first) is sent.
     */
    int type = -1;

    /**
     * Connection to the local VpnStateService bound in onCreate. doCheck queries its service for
     * the VPN state, and until it connects doCheck only reschedules.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                mService = null;
            }
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                mService = ((VpnStateService.LocalBinder) service).getService();
            }
            Log.i(TAG, ">>>  start charon thread <<< ");
        }
    };

    public AppMonitorService() {
    }

    /**
     * Binding is refused. Clients drive this service through start intents carrying APP_COMMAND.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // The helpers are fetched first because getFeaturesSet at the end of onCreate, and every
        // later check, call into fph and vsa.
        fph = FeaturePolicyHelper.getInstance(getApplicationContext());
        vsa = VpnSqliteAdapter.getInstance(getApplicationContext());
        // Binding completes asynchronously. mService stays null until onServiceConnected runs, and
        // doCheck tolerates that by retrying.
        bindService(new Intent(this, VpnStateService.class),
                mServiceConnection, Service.BIND_AUTO_CREATE);

        // Initialised before the connectivity receiver is registered, because that callback reads
        // the network type and SSID through this helper.
        YamatoWifiManager.init(getApplicationContext());

        // Handles two app-internal actions: a VPN connect event that triggers an alert broadcast,
        // and a query for which preset secure apps are protected.
        receiver = new CheckCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_VPN_CONNECT");
        filter.addAction("ACTION_QUERY_SECURE_APP");
        registerReceiver(receiver, filter);

        // Three actions are registered, but the callback below acts only on CONNECTIVITY_ACTION.
        // Wi-Fi state broadcasts pass through without effect.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);


        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    Log.d(TAG, "[wifiReceiver][onReceive] receive broadcast event! action = "
                            + intent.getAction());

                    // The SSID is cached here for the whitelist test in isFitVPNEnvironment. The
                    // network type only selects which message is logged.
                    int mCurrentNetworkType = YamatoWifiManager.getCurrentNetworkType(true);
                    currentWifiSsid = YamatoWifiManager.getCurrentWifiSsid();

                    if (mCurrentNetworkType == 4) {
                        Log.d(TAG, "[wifiReceiver][onReceive] ready to enable compression");
                    } else {
                        Log.d(TAG, "[wifiReceiver][onReceive] ready to disable compression");
                    }

                    // Each connectivity change also asks FeatureCommandUtils to refresh the server
                    // features.
                    checkFeatureAPIRequest();
                }
            }
        };
        this.registerReceiver(wifiReceiver, intentFilter);

        // Chooses and binds the common service, then restores the static switches from the mask
        // fph returns, so a recreated service resumes the earlier configuration.
        checkNBindTmService();
        getFeaturesSet();
    }

    @Override
    public void onDestroy() {
        // Tear-down mirrors onCreate: both receivers and both bindings are released, then pending
        // messages are removed and the looper is quit, which ends the polling thread.
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(wifiReceiver);
        unbindService(mServiceConnection);
        unbindCommonService();
        // handler exists only after the first onStartCommand, so a service destroyed before any
        // start has no thread to stop.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "[onStartCommand]");

        if (intent != null) {
            // Most commands come in on/off pairs, each setting its static switch and the matching
            // FeaturePolicyHelper bit: 1/2 use 256, 3/4 use 1, 5/6 use 2, 7/8 use 16, 12/13 use
            // 128, 10/11 use 512 and 18/19 use 64. These are the bits getFeaturesSet reads back as
            // 0x100, 1, 2, 0x10, 0x80, 0x200 and 0x40. A missing extra yields -1 and lands in
            // default.
            int command = intent.getIntExtra("APP_COMMAND", -1);
            Log.i(TAG, "[onStartCommand] command:" + command);

            switch (command) {
                // turn every feature off
                case 100:
                    disableAllFeatures();
                    break;

                case 1:
                    isSecureAppEnabled = true;
                    // The list is replaced only when the extra is present, so enabling without a
                    // list keeps the previous one.
                    if (intent.hasExtra("EXTRA_PROTECTED_APP_LIST")) {
                        pkgList = intent.getStringArrayListExtra("EXTRA_PROTECTED_APP_LIST");
                    }
                    updateFeatures(256, true);
                    break;

                case 2:
                    isSecureAppEnabled = false;
                    updateFeatures(256, false);
                    break;

                case 3:
                    isProtectInsecureWifi = true;
                    updateFeatures(1, true);
                    break;

                case 4:
                    isProtectInsecureWifi = false;
                    updateFeatures(1, false);
                    break;

                case 5:
                    isDataCompression = true;
                    updateFeatures(2, true);
                    break;

                case 6:
                    isDataCompression = false;
                    updateFeatures(2, false);
                    break;

                case 7:
                    isAdBlock = true;
                    updateFeatures(16, true);
                    break;

                case 8:
                    isAdBlock = false;
                    updateFeatures(16, false);
                    break;

                case 12:
                    isWifiWhiteList = true;
                    // As with command 1, enabling without the extra keeps the earlier whitelist.
                    if (intent.hasExtra("EXTRA_WIFI_WHITELIST")) {
                        wifiWhiteList = intent.getParcelableArrayListExtra("EXTRA_WIFI_WHITELIST");
                    }
                    updateFeatures(128, true);
                    break;

                case 13:
                    isWifiWhiteList = false;
                    updateFeatures(128, false);
                    break;

                case 10:
                    isKeepVPNOn = true;
                    updateFeatures(512, true);
                    break;

                case 11:
                    isKeepVPNOn = false;
                    updateFeatures(512, false);
                    break;

                case 18:
                    isWTP = true;
                    updateFeatures(64, true);
                    break;

                case 19:
                    isWTP = false;
                    updateFeatures(64, false);
                    break;

                case 9:
                    // Toggles one preset app. For example, pkgKey "bank" with enable=false removes
                    // predefineMap.get("bank") from a copy, and the copy is published in one
                    // assignment. The contains checks prevent duplicates, and no feature bit
                    // changes.
                    String pkgKey = intent.getStringExtra("pkgKey");
                    // When the extra is absent, enable defaults to true, so the preset app is
                    // added.
                    boolean enable = intent.getBooleanExtra("enable", true);
                    ArrayList<String> newPkgList = new ArrayList<String>(pkgList);
                    if (!enable && newPkgList.contains(predefineMap.get(pkgKey))) {
                        newPkgList.remove(predefineMap.get(pkgKey));
                    } else if (enable && !newPkgList.contains(predefineMap.get(pkgKey))) {
                        newPkgList.add(predefineMap.get(pkgKey));
                    }
                    pkgList = newPkgList;
                    break;

                case 15:
                    // Commands 15, 17 and 14 only replace a list and leave every switch alone. The
                    // extra is assigned as is, and an absent extra gives null.
                    pkgList = intent.getStringArrayListExtra("EXTRA_PROTECTED_APP_LIST");
                    break;

                case 17:
                    pkgAdBlockList = intent.getStringArrayListExtra("EXTRA_PROTECTED_ADBLOCK_APP_LIST");
                    break;

                case 14:
                    wifiWhiteList = intent.getParcelableArrayListExtra("EXTRA_WIFI_WHITELIST");
                    break;

                // Performs no switch or list change, so it only ensures the polling thread below
                // is running.
                case 16:
                    break;

                default:
                    Log.w(TAG, "[onStartCommand] unhandle command: " + command );
                    break;
            }
        }

        // The polling thread is created once per service instance. Later start commands only
        // change switches and lists, which the next check picks up.
        if (!isServiceStarted) {
            isServiceStarted = true;
            HandlerThread thread = new HandlerThread("AppChecking");
            thread.start();
            // Runs on the AppChecking thread, so foreground lookups, VPN state reads and
            // start/stop intents stay off the main thread.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case START:
                            isServiceStarted = true;
                            // The first check runs three seconds after START.
                            sendEmptyMessageDelayed(CONTINUE, 3000);
                            break;

                        case CONTINUE:
                            Log.e(TAG, "AppChecking Continue");
                            checkApps();
                    }
                }
            };
            handler.sendEmptyMessage(START);
        }

        // The base implementation returns a sticky mode for current targets, so a restart can
        // deliver a null intent. That case skips the switch and still starts polling.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clears every switch, including the derived compatibility flag, and zeroes the whole mask in
     * fph with one call. The lists are kept, so re-enabling a feature reuses them.
     */
    private void disableAllFeatures(){
        isSecureAppEnabled = false;
        isProtectInsecureWifi = false;
        isWifiWhiteList = false;
        isDataCompression = false;
        isAdBlock = false;
        isLocalCompatibleFeatureOn = false;
        isKeepVPNOn = false;
        isWTP = false;
        fph.setAllFeatures(0);
    }

    /**
     * Asks the remote service whether a feature is on. With no binding, or when the call throws
     * and leaves feature at 0, the answer is false. Any positive value counts as enabled.
     */
    private boolean getFeatures(int targetFeature){
        Log.i(TAG, "getFeatures ("+ targetFeature + ")");

        if(mRemoteVpnService == null) return false;

        int feature = 0;
        try {
            feature = mRemoteVpnService.getIsFeatureEnable(targetFeature);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
        return (feature > 0);
    }

    /**
     * Writes one bit through fph. The caller has already set the static switch, and the two must
     * change together so getFeaturesSet restores the same state on the next creation.
     */
    private void updateFeatures(int feature, boolean isOn){
        Log.i(TAG, "updateFeatures (" + feature + "," +isOn + ")");
        FeaturePolicyHelper.getInstance(getApplicationContext()).setFeatures(feature, isOn);
    }

    /**
     * True while the foreground activity is AlertActivity, which makes isFitVPNEnvironment report
     * the VPN as needed. A null activity name yields false.
     */
    private boolean isPopupAlert() {
        String currActivity = ActivityStatus.getCurrentForegroundActivity(getApplicationContext());
        return currActivity != null && currActivity.equals("com.pelsavio.vpn.demo.AlertActivity");
    }

    /**
     * Samples the foreground package once per cycle into currentPkg. The connect receiver also
     * reads that field to choose an alert type.
     */
    private void checkApps() {
        currentPkg = ActivityStatus.getCurrentForegroundApp(getApplicationContext());
        doCheck();
    }

    /**
     * Decides once per cycle. If the VPN is DISABLED, it wakes it when the environment fits and
     * the network is usable. In DISCONNECTING it waits. In any other state it sleeps the VPN when
     * either condition fails. For example, DISABLED with isKeepVPNOn true and network type 2 leads
     * to wakeUpVPN.
     */
    private void doCheck(){
        // Until VpnStateService binds, the cycle is skipped but rescheduled, so polling survives a
        // slow bind.
        if(mService==null){
            Log.e(TAG, "mService is null");
            handler.sendEmptyMessageDelayed(CONTINUE, 3000);
            return;
        }
        State s = mService.getState();
        Log.d(TAG, "getState: "+ s);
        if (State.DISABLED == s) {
            if (isFitVPNEnvironment(currentPkg) && isNetworkAvailable()) {
                wakeUpVPN();
            } else {
                Log.d(TAG, "network type:" + YamatoWifiManager.getCurrentNetworkType(false) + " , isDataSaving:" + isDataCompression
                        + " , isWTP:" + isWTP);
                Log.d(TAG, "(avoid start VPN) not meet criteria");
            }

        } else if (State.DISCONNECTING == s) {
            Log.d(TAG, "Unknown status");
        } else {
            if (!(isFitVPNEnvironment(currentPkg) && isNetworkAvailable())) {
                sleepVPN();
            } else {
                Log.d(TAG, "(avoid stop VPN) not meet criteria, Network is available");
            }
        }
        // Rescheduling after every branch keeps the three-second loop alive. onDestroy ends it by
        // clearing the queue.
        handler.sendEmptyMessageDelayed(CONTINUE, 3000);
    }

    /**
     * Every network type code except 1 counts as usable.
     */
    private boolean isNetworkAvailable() {
        boolean isNetworkAvailable = YamatoWifiManager.getCurrentNetworkType(false) != 1;
        Log.d(TAG,"Network is available:" + isNetworkAvailable);
        return isNetworkAvailable;
    }

    private void checkFeatureAPIRequest() {
       FeatureCommandUtils.updateServerFeatures(getApplicationContext());
    }

    /**
     * Decodes the mask into the switches. A mask of 0x112 (0x100 + 0x10 + 2) turns on secure app,
     * ad block and data compression and the rest off. Bit 4 is handled in isFitVPNEnvironment
     * instead. An exception leaves the switches as they were.
     */
    private void getFeaturesSet() {
       try {
           int features = fph.getAllFeatures();
           Log.d(TAG, "total Features:" + features);

           isSecureAppEnabled = (features & 0x100) != 0;
           isProtectInsecureWifi = (features & 1) != 0;
           isWifiWhiteList = (features & 0x80) != 0;
           isDataCompression = (features & 2) != 0;
           isAdBlock = (features & 0x10) != 0;
           isKeepVPNOn = (features & 0x200) != 0;
           isWTP = (features & 0x40) != 0;

       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Reports whether any active feature needs the VPN for the given foreground package. It also
     * updates isLocalCompatibleFeatureOn on every call, so it has a side effect each cycle.
     */
    private boolean isFitVPNEnvironment(String currPkg) {
        boolean result = false;
        boolean isTmmsOn = false;

        int features = fph.getAllFeatures();

        List<VpnSqliteAdapter.ProductInfo> productes = vsa.getProductList();

        // Looks for an enabled product whose name contains "tmms", stopping at the first match.
        for (VpnSqliteAdapter.ProductInfo product : productes) {
            if (product.productName.contains("tmms") && product.isEnable){
                isTmmsOn = true;
                break;
            }
        }

        // bit 4: local compatible feature
        if (!isLocalCompatibleFeatureOn) {
            // Turning the flag on needs both bit 4 and an enabled matching product. Any other
            // combination leaves it off here.
            int feature = features & 4;
            if (feature > 0 && isTmmsOn) {
                Log.d(TAG, " set isKeep on");
                isLocalCompatibleFeatureOn = true;
            } else {
                Log.d(TAG, " isTmmsOn:" + isTmmsOn + ", feature:" + feature);
            }
        } else {
            // Turning the flag off needs the cloud-mode host check, bit 4 clear and no matching
            // product all at once. For example, bit 4 cleared while a matching product stays
            // enabled keeps the flag on.
            if (fph.isCloudModeHost() && (features & 4) < 1
                    && !isTmmsOn) {
                Log.d(TAG, " set isKeep off");
                isLocalCompatibleFeatureOn = false;
            }
        }

        Log.d(TAG, " isTmmsOn:" + isTmmsOn + ", feature:"
                + (features & 4));

        int mCurrentNetworkType = YamatoWifiManager.getCurrentNetworkType(false);

        boolean isList = pkgList.contains(currPkg);
        // Any one clause is enough. Ad block and secure app match the foreground package against
        // their lists. Insecure Wi-Fi needs network type 3. The whitelist clause fires for a known
        // SSID absent from the list, compared through a SimpleWifiInfo with a null second field.
        // An on-screen alert or WTP always qualifies. Data compression needs type 4 or the stored
        // compress preference.
        if (
                isKeepVPNOn ||
                isLocalCompatibleFeatureOn ||
                (isAdBlock && pkgAdBlockList != null && pkgAdBlockList.contains(currPkg)) ||
                (isSecureAppEnabled && pkgList != null && isList) ||
                (isProtectInsecureWifi && mCurrentNetworkType == 3) ||
                (isWifiWhiteList && currentWifiSsid != null && (wifiWhiteList == null || !wifiWhiteList.contains(new SimpleWifiInfo(currentWifiSsid, null)))) ||
                (isPopupAlert() || isWTP) ||
                (isDataCompression && (mCurrentNetworkType == 4 || PreferenceUtils.getCompress(this)))
                ) {
            result = true;
        }

        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        Log.e(TAG, "result:" + isList + " currPkg:" + currPkg);
        Log.e(TAG,">>>>> isKeepVPNOn:" + isKeepVPNOn);
        Log.e(TAG,">>>>> isSecureAppEnabled:" + isSecureAppEnabled);
        Log.e(TAG,">>>>> isProtectInsecureWifi:" + isProtectInsecureWifi);
        Log.e(TAG,">>>>> isWifiWhiteList:" + isWifiWhiteList);
        Log.e(TAG,">>>>> isAdBlock:" + isAdBlock);
        Log.e(TAG,">>>>> isDataCompression:" + isDataCompression);
        Log.e(TAG,">>>>> isWTP:" + isWTP);
        Log.e(TAG,">>>>> isLocalCompatibleFeature:" + isLocalCompatibleFeatureOn);
        Log.e(TAG,">>>>> mCurrentNetworkType:" + mCurrentNetworkType);

        if (result) {
            Log.d(TAG, "[isFitVPNEnvironment] return true (foreground pkg: " + currPkg
                    + ", mCurrentNetworkType: " + mCurrentNetworkType + ")");
            return true;
        } else {
            Log.d(TAG, "[isFitVPNEnvironment] return false (foreground pkg: "
                    + currPkg + ", mCurrentNetworkType: " + mCurrentNetworkType
                    + ")");
            return false;
        }
    }

    /**
     * Sends command 2 and the saved gateway to TmVpnCommService. The intent goes out only if at
     * least one switch is on, so an on-screen alert alone makes doCheck call this without starting
     * anything.
     */
    private void wakeUpVPN() {
        Log.d(TAG, "wakeup");
        Intent intent = new Intent(getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("VPN_COMMAND", 2);
        bundle.putString("KEY_VPN_GATEWAY", PreferenceUtils.getCurrentVPNGateway(getApplicationContext()));
        intent.putExtras(bundle);
        if (isLocalCompatibleFeatureOn
                || isKeepVPNOn
                || isSecureAppEnabled
                || isProtectInsecureWifi
                || isWifiWhiteList
                || isAdBlock
                || isDataCompression
                || isWTP) {
            Log.e(TAG, "start VPN service.....");
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Sends command 3 with start mode 0, with no switch check. doCheck calls it on every cycle
     * while the VPN is not needed and its state is neither disabled nor disconnecting.
     */
    private void sleepVPN() {
        Log.d(TAG, "sleep");
        Intent intent = new Intent(getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("VPN_COMMAND", 3);
        bundle.putInt("KEY_DYYAMATO_START_VPN_MODE", 0);
        intent.putExtras(bundle);
        getApplicationContext().startService(intent);
    }

    /**
     * Broadcasts the alert type as the TYPE extra. The value is one of the TYPE_ALERT constants or
     * -1.
     */
    private void sendAlertType(int type) {
        Log.e(TAG, "sendAlertMsgType: " + type);
        Intent intent = new Intent();
        intent.setAction("ACTION_YAMATO_VPN_RESTART_ALERT");
        intent.putExtra("TYPE", type);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts a compression ratio as a float extra named ratio.
     */
    private void updateRatio2UI(float ratio) {

        Log.e(TAG, "updateRatio2UI with ratio : " + ratio);
        Intent intent = new Intent();
        intent.setAction("ACTION_IMAGE_COMPRESS_RESULT");
        intent.putExtra("ratio", ratio);
        sendBroadcast(intent);
    }

    /**
     * Alert type values carried in the TYPE extra by sendAlertType.
     */
    public static final int TYPE_ALERT_INSECURE_WIFI = 0;
    public static final int TYPE_ALERT_SECURE_APP = 1;
    public static final int TYPE_ALERT_MOBILE = 2;

    /**
     * Reads currentPkg, which only the polling thread sets, so the alert choice uses the
     * foreground package from a recent check.
     */
    private class CheckCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive");
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    Log.e(TAG, "Action:" + action);
                    if (action.equals("ACTION_VPN_CONNECT")) {

                        Log.e(TAG, "==== VPN connect and broadcast====");

                        // Priority order: data compression first, then a protected app on network
                        // type 3, then a protected app alone, then type 3 alone. For example, a
                        // protected app on type 3 with compression off gives
                        // TYPE_ALERT_INSECURE_WIFI.
                        if (isDataCompression) {
                            Log.e(TAG, "data comp");
                            type = TYPE_ALERT_MOBILE;
                        } else if (pkgList.contains(currentPkg) && YamatoWifiManager.getCurrentNetworkType(false) == 3) {
                            Log.e(TAG, "insecure wifi");
                            type = TYPE_ALERT_INSECURE_WIFI;
                        } else if (pkgList.contains(currentPkg)) {
                            Log.e(TAG, "secure app");
                            type = TYPE_ALERT_SECURE_APP;
                        } else if (YamatoWifiManager.getCurrentNetworkType(false) == 3) {
                            Log.e(TAG, "insecure wifi");
                            type = TYPE_ALERT_INSECURE_WIFI;
                        }

                        sendAlertType(type);
                    }else if(action.equals("ACTION_QUERY_SECURE_APP")){
                        Log.e(TAG, "receive action:ACTION_QUERY_SECURE_APP");
                        // Reports whether the preset google and bank packages are in pkgList, as
                        // boolean extras of ACTION_SECURE_APP_RESULT.
                        boolean google = pkgList.contains(predefineMap.get("google"));
                        boolean bank = pkgList.contains(predefineMap.get("bank"));

                        Intent secureAppResultIntent = new Intent();
                        secureAppResultIntent.setAction("ACTION_SECURE_APP_RESULT");
                        secureAppResultIntent.putExtra("google",google);
                        secureAppResultIntent.putExtra("bank",bank);
                        sendBroadcast(secureAppResultIntent);
                    }
                }
            }
        }
    }

    /**
     * Tracks the remote common-service binding together with mBoundPkgName. bindCommonService and
     * unbindCommonService update both.
     */
    protected boolean mIsBound;
        /**
         * Connection for IRemoteTmVPNService. The interface is stored in mRemoteVpnService for
         * getFeatures and cleared on disconnect.
         */
        protected ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                        mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);

                        if (mRemoteVpnService == null)
                            return;

                boolean isNeedToUpdate = AppMonitorService.this.isNeedToUpdate;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mRemoteVpnService = null;
            }
        };

        /**
         * Static, so the remote interface is shared by all instances of this class.
         */
        protected static IRemoteTmVPNService mRemoteVpnService = null;
        private String mBoundPkgName = "";

        /**
         * Binds to TmVpnCommService inside the given package. A different package first drops the
         * current binding, and asking again for the bound package returns true without binding
         * again. mIsBound and mBoundPkgName change only when bindService reports success.
         */
        private boolean bindCommonService(String packageName) {
            Log.d(TAG, "bindCommonService pkgName: " + packageName + " bound: " + mIsBound);
            if (mIsBound && !packageName.equals(mBoundPkgName)){
                Log.d(TAG, "bindCommonService auto unbind previous one: " + mBoundPkgName);
                unbindCommonService();
            }
            boolean success = true;
            if (!mIsBound){
                // The action is built from the package name, and the explicit component fixes the
                // class, so the bind targets that package's service.
                Intent intent = new Intent(packageName + ".SHARE_COMMON_SERVICE");
                intent.setComponent(new ComponentName(packageName,
                        TmVpnCommService.class.getName()));
                success = getApplicationContext().bindService(intent, mConnection,
                        Context.BIND_AUTO_CREATE);
                if (success) {
                    mIsBound = true;
                    mBoundPkgName = packageName;
                }
            }
            return success;
        }

        /**
         * Does nothing when no binding is recorded, so onDestroy can call it unconditionally.
         */
        private void unbindCommonService() {
            Log.d(TAG, "unbindCommonService bound: " + mIsBound + " boundPkg: " + mBoundPkgName);
            if (mConnection != null && mIsBound) {
                getApplicationContext().unbindService(mConnection);
                mIsBound = false;
                mBoundPkgName = "";
            }
        }

        /**
         * Picks which package's common service to bind. The VPN must be reported on, a product
         * must be in use and an owner must be recorded. Then it binds the owner's package when the
         * owner is in cloud mode, otherwise this app's own package. If that path is skipped or the
         * bind fails, it starts this app's TmVpnCommService and binds to it.
         */
        private void checkNBindTmService(){

            YamatoVPN.getStatus(getApplicationContext(), new YamatoVPN.VPNCallback() {
                // These field initialisers run when the callback object is built, before getStatus
                // is called, so the owner and in-use values are captured ahead of the result.
                VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(getApplicationContext());
                final ProductInfo pinfo = vsa.getVPNOwner();
                final boolean isAnyProductOn = vsa.isAnyProductInUse();
                boolean result = false;
                @Override
                public void result(boolean isVpnOn, boolean isUs) {
                    if(isVpnOn && isAnyProductOn && pinfo != null){
                        String pkgName = pinfo.productName;
                        if(!pinfo.isCloudMode){
                            pkgName = getApplicationContext().getPackageName();
                            Log.e(TAG,"bind new cloud vpn pkgname: " + pkgName);
                        }else{
                            Log.e(TAG,"bind existing vpn pkgname: " + pinfo.productName);
                        }
                        result = bindCommonService(pkgName);
                    }
                    if(!result) {
                        Log.e(TAG,"no vpn host or switch new version ");
                        Intent intent = new Intent(getApplicationContext(), TmVpnCommService.class);
                        // setPackage restricts the start to this app, and the service is started
                        // before it is bound.
                        intent.setPackage(getApplicationContext().getPackageName());
                        startService(intent);
                        String pkgName = getApplicationContext().getPackageName();
                        bindCommonService(pkgName);
                    }
                }
            });
        }

        /**
         * Treats this app as host when no owner is recorded or the owner's name equals this
         * package. A lookup exception leaves the result false.
         */
        private boolean isVpnHost(){
            boolean isHost = false;
            ProductInfo pinfo = null;
            try {
                pinfo = VpnSqliteAdapter.getInstance(getApplicationContext()).getVPNOwner();
                if(pinfo == null || pinfo.productName.equals(getApplicationContext().getPackageName())){
                    isHost = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(pinfo == null)
                Log.d(TAG, "isVpnHost:" + isHost + " (host doesn't exist, should host by itself.)");
            else
                Log.d(TAG, "isVpnHost:" + isHost + " host pkg :" + pinfo.productName+ ", appmonitor pkg:" + getApplication().getPackageName());


            return isHost;
        }
}
