/*
 * Runs as a bound and started Android service that drives a separate CharonVpnService through
 * start intents and reports VPN state back to clients. A start command (code 2) records the cloud
 * type, region and device ID. It then sets a retry budget from a DNS lookup of the region's
 * gateway name and launches the tunnel; command 3 stops it. State changes arrive through the AIDL
 * stub's setVpnConnect, which drops repeats and asks needRetry whether to retry, move SMART or WG
 * types to OVPN, or switch region. Otherwise it broadcasts the state and notifies registered
 * callbacks. An ad-block change instead sends a remote feature update before starting the tunnel.
 */
package com.pelsavio.vpn.cloud.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.RetryWithDelay;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

public class YamatoCloudVpnService extends Service {

    private static final String TAG = "YamatoCloudVpnService";
    private final String HTTPS_TEST_URL = "https://8.8.8.8";
    private final Boolean CONFIG_RETRY_ON = true;

    /**
     * Re-entry guard for stopCharonVPNService; it is cleared in a finally block, so it only blocks
     * calls made while a stop is already in progress.
     */
    private Boolean mStopingVPN = false;

    /**
     * getFqdnByRegion and isWG dereference this, so it must be set by a code-2 start before
     * setRetry(true) or needRetry run.
     */
    private String vpnCloudType;
    private String vpnRegion;
    /**
     * Region to fall back to once retries on the current region are exhausted; null disables the
     * region switch.
     */
    private String vpnRecommendRegion;




    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The tunnel service is also told to stop whenever this service is destroyed.
        super.onDestroy();
        stopCharonVPNService();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        Log.d(TAG, "Service live in : " + getApplicationContext().getPackageName());
        // A null intent arrives when the system restarts this sticky service; nothing is started
        // in that case.
        if (null == intent) {
            Log.d(TAG, "onStartCommand - intent is null");
            return START_STICKY;
        }

        // Command code 2 starts the tunnel and 3 stops it; any other value only resets the retry
        // state below.
        int cmdCode = intent.getIntExtra("com.pelsavio.cloud.vpn.command.INTENT", -1);

        if (cmdCode == -1) {
            Log.d(TAG, "onStartCommand - intent is null");
            return START_STICKY;
        }
        Log.d(TAG, "command code : " + cmdCode);
        // Clears counters and the region-switch flag so a new command never inherits an earlier
        // attempt's counts; setRetry(false) does not read vpnCloudType, so it is usable before the
        // type is known.
        setRetry(false);
        mIsSwitchOvpn = false;

        if (cmdCode == 2) {
            String cloudType = intent.getStringExtra("KEY_VPN_CLOUD_TYPE");

            // A missing cloud type falls back to the one saved by the previous start.
            if (cloudType != null) {
                vpnCloudType = cloudType;
                PreferenceUtils.setCloudType(getApplicationContext(), vpnCloudType);
            } else {
                vpnCloudType = PreferenceUtils.getCloudType(getApplicationContext());
            }
            vpnRegion = PreferenceUtils.getCurrentRegion(this);
            // totalRetryCount goes out in every state broadcast, so it restarts at zero for each
            // start command.
            totalRetryCount = 0;

            String devId = intent.getStringExtra("KEY_DEVICE_ID");
            vpnRecommendRegion = intent.getStringExtra("KEY_VPN_RECOMMEND_REGION");
            Log.d(TAG, "vpnRegion: " + vpnRegion + ", vpnRecommendRegion: " + vpnRecommendRegion);
            PreferenceUtils.setCurrentDeviceId(this, devId);

            // On this path the tunnel start happens in updateFeature's callbacks, and automatic
            // retry stays off because setRetry(true) is never reached.
            if (PreferenceUtils.isAdBlockChanged(this)) {
                updateFeature(PreferenceUtils.isAdBlockEnabled(this), devId);
                return START_STICKY;
            }

            // Must follow the assignments of vpnRegion and vpnCloudType, since the retry budget
            // comes from resolving that region's gateway name.
            setRetry(true);
            startCharonCloudVPNService(false);

        } else if (cmdCode == 3) {
            stopCharonVPNService();
        }
        return START_STICKY;
    }

    private Boolean mRetryEnabled = false;
    private Boolean mIsSwitchRegion = false;
    private Boolean mIsSwitchOvpn = false;
    private Integer mRetryCount = 0;
    private Integer mRetryMax = 0;
    /**
     * With retry on, the budget is one less than the number of addresses the gateway name resolves
     * to, capped at 3: 3 addresses give mRetryMax 2, 6 give 3, and a failed or timed-out lookup
     * gives -1, so needRetry skips plain retries and goes straight to fallback. The lookup blocks
     * the caller for up to 3 seconds.
     */
    private void setRetry(Boolean Retry) {
        mRetryEnabled = Retry && CONFIG_RETRY_ON;
        // Every call, including the one made when falling back to OVPN, allows a later region
        // switch again.
        mIsSwitchRegion = false;

        if (mRetryEnabled) {
            Log.d(TAG, String.format("resetRetry, region: %s vpnCloudType: %s", vpnRegion, vpnCloudType));
            // the maximum retry count is one less than the number of the FQDN's IP addresses, up to 3
            mRetryMax = getHostsByFqdn(getFqdnByRegion(vpnRegion), 3000).size() - 1;
            mRetryMax = Math.min(mRetryMax, 3);
            mRetryCount = 0;
            Log.d(TAG, String.format("resetRetry, retryCount: %d, retryMax: %d", mRetryCount, mRetryMax));
        } else {
            mRetryCount = 0;
            mRetryMax = 0;
        }
    }

    private String getFqdnByRegion(String region) {
        // Only VPN_CLOUD_TYPE_OVPN gets the gw-ovpn prefix; SMART, WG and any other type map to
        // gw-wg. The name is the region, a dash, the prefix, then a domain chosen by the
        // development stage.
        String cloudPrefix = vpnCloudType.equals("VPN_CLOUD_TYPE_OVPN") ? "gw-ovpn" : "gw-wg";
        String fqdn;
        switch(PreferenceUtils.getDevelopmentStage(getApplicationContext())) {
            case ALPHA:
                fqdn = String.format("%s-%s.geovpn-alpha.vendor.example", region, cloudPrefix);
                break;
            case BETA:
                fqdn = String.format("%s-%s.geovpn-beta.vendor.example", region, cloudPrefix);
                break;
            default:
                fqdn = String.format("%s-%s.geovpn.vendor.example", region, cloudPrefix);
                break;
        }
        return fqdn;
    }

    /**
     * Resolves every address of fqdn on a new single-thread executor and waits at most timeOut
     * milliseconds. A lookup failure, unavailable network, timeout or interrupt all yield an empty
     * list rather than an exception. shutdown does not interrupt the worker, so a lookup that
     * timed out keeps running in the background until it ends.
     */
    private List<InetAddress> getHostsByFqdn(String fqdn, long timeOut) {
        ExecutorService executorService = null;
        List<InetAddress> result = new ArrayList<>();

        executorService = Executors.newSingleThreadExecutor();
        Future<List<InetAddress>> future = executorService.submit(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws Exception {
                List<InetAddress> resultList = new ArrayList<>();
                try {
                    if (isNetworkAvailable(getApplicationContext())) {
                        InetAddress[] inetAddresses = InetAddress.getAllByName(fqdn);
                        for (InetAddress inetAddress : inetAddresses) {
                            Log.d(TAG, String.format("getHostsByFqdn, %s has IP address: %s", fqdn, inetAddress.getHostAddress()));
                            resultList.add(inetAddress);
                        }
                        return resultList;
                    } else {
                        Log.e(TAG, "getHostsByFqdn failed: Network is not available");
                    }
                } catch (UnknownHostException e) {
                    Log.e(TAG, "getHostsByFqdn failed: " + e.getMessage());
                }
                return resultList;
            }
        });

        try {
            return future.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } finally {
            executorService.shutdown();
        }

        return result;
    }

    /**
     * Only a null ConnectivityManager causes a second attempt after a one-second sleep; two nulls
     * give false. An interrupt during the sleep is rethrown unchecked, which inside getHostsByFqdn
     * surfaces as an ExecutionException and an empty result.
     */
    private boolean isNetworkAvailable(Context ctx) {
        for (int i = 0; i < 2; i++) {
            try {
                ConnectivityManager ConnectivityMgr = (ConnectivityManager)
                        ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                Log.d(TAG, "isNetworkAvailable: " + ConnectivityMgr);
                if (ConnectivityMgr != null) {
                    NetworkInfo networkInfo = ConnectivityMgr.getActiveNetworkInfo();
                    return networkInfo != null && networkInfo.isConnected();
                } else {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /**
     * SMART counts here as well, so it also falls back to OVPN in needRetry.
     */
    private Boolean isWG() {
        return (vpnCloudType.equals("VPN_CLOUD_TYPE_SMART")
                || vpnCloudType.equals("VPN_CLOUD_TYPE_WG"));
    }

    /**
     * Returns true only after it has already relaunched the tunnel following a one-second pause.
     * Escalation order: repeat on the same type and region while errCode is 4 and the budget
     * lasts, then move SMART or WG to OVPN with a fresh budget, then move OVPN once to the
     * recommended region. Example with WG and budget 2: errors 4 and 4 give two retries, a third
     * switches to OVPN, exhausting that switches region, and any later error returns false.
     */
    public Boolean needRetry(int errCode) {
        if (!mRetryEnabled) {
            return false;
        }
        if (mIsSwitchRegion) {
            // no more retry if region switched
            return false;
        }

        Boolean bContinueRetry;
        // Any error code other than 4 skips same-type retries and goes directly to the fallback
        // decision.
        bContinueRetry = (mRetryCount < mRetryMax && errCode == 4);
        Boolean bSwitchToOvpn = false;
        Boolean bSwitchRegion = false;
        if (!bContinueRetry) {
            bSwitchToOvpn = isWG();
            bSwitchRegion = !isWG();
        }
        Log.d(TAG, "needRetry: bContinueRetry: " + bContinueRetry +
                ", bSwitchToOvpn: " + bSwitchToOvpn + ", bSwitchRegion: " + bSwitchRegion);
        if (bContinueRetry) {
            mRetryCount++;
            Log.d(TAG, "needRetry, " + (isWG()? "WG" : "OVPN") + " retry times: " + mRetryCount);
            YamatoCertManager.TEMPLATE_TYPE type =
                    isWG()? YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE : YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE;
            // The cached template for this region is deleted so the reload requested by
            // delayStartCharonCloudVPNService gets a new one.
            YamatoCertManager.delProfileTemplate(getApplicationContext(), type, vpnRegion);
            delayStartCharonCloudVPNService();
            return true;
        } else if (bSwitchToOvpn) {
            Log.d(TAG, "needRetry, WG switch to Ovpn, errCode: " + errCode);
            mIsSwitchOvpn = true;
            // The type must change before setRetry so the new budget is computed from the gw-ovpn
            // name.
            vpnCloudType = "VPN_CLOUD_TYPE_OVPN";
            setRetry(true);
            delayStartCharonCloudVPNService();
            return true;
        } else if (bSwitchRegion) {
            Log.d(TAG, "needRetry, Ovpn switch to recommend region: " + vpnRecommendRegion + ", errCode: " + errCode);
            // With no recommendation, or one equal to the current region, nothing switches; false
            // is returned and the disconnect is broadcast.
            if (vpnRecommendRegion != null && !vpnRegion.equals(vpnRecommendRegion)) {
                Log.d(TAG, "vpn region org: " + vpnRegion + ", new: " + vpnRecommendRegion);
                // This flag makes every later needRetry return false until setRetry runs again,
                // and it is reported in state broadcasts.
                mIsSwitchRegion = true;
                vpnRegion = vpnRecommendRegion;
                PreferenceUtils.setCurrentRegion(this, vpnRegion);
                delayStartCharonCloudVPNService();
                return true;
            }
        }

        return false;
    }
    private Integer totalRetryCount = 0;

    /**
     * Sleeps one second on the thread that delivered the state change, then restarts the tunnel
     * with a profile reload requested.
     */
    private void delayStartCharonCloudVPNService() {
        Log.d(TAG, "delayStartCharonCloudVPNService");
        totalRetryCount ++;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startCharonCloudVPNService(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");

        Log.d(TAG, "type:" + intent.getStringExtra("TYPE"));

        return mVpnServiceBinder;
    }

    public class LocalBinder extends Binder {
        public YamatoCloudVpnService getService() {
            return YamatoCloudVpnService.this;
        }
    }

    private VpnStateService.State state = VpnStateService.State.STATE_UNKNOWN;
    /**
     * detail must not be null. Its VPN_ERROR_CODE defaults to 1 here, while setVpnConnect reads
     * the same key with a default of 2 for its retry decision.
     */
    private void broadcastVpnState(int code, Bundle detail) {
        Log.d(TAG, "broadcastVpnState - stateCode : " + code);

        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putInt("Retry", totalRetryCount);
        bundle.putBoolean("SwitchOvpn", mIsSwitchOvpn);
        bundle.putBoolean("SwitchRegion", mIsSwitchRegion);
        intent.setAction("com.pelsavio.vpn.cloud.VPN_STATE_ACTION");
        intent.putExtra("VPN_STATE", code);
        intent.putExtra("VPN_ERROR_CODE", detail.getInt("VPN_ERROR_CODE", 1));
        intent.putExtra("VPN_RETRY_INFO", bundle);
        intent.putExtra("VPN_REGION", vpnRegion);
        intent.putExtra("VPN_IS_SWITCH_REGION", mIsSwitchRegion);
        intent.putExtra("VPN_DETAILS", detail);

        sendBroadcast(intent);
    }

    /**
     * Broadcasts the outcome of an ad-block feature update; errMsg may be null or empty.
     */
    private void updateAdBlockState(boolean adBlock, boolean bSuccess, String errMsg) {
        Log.d(TAG, String.format("broadcastAdBlockState: adBlock %s, success %s %s", adBlock, bSuccess, (errMsg != null ? errMsg : "")));
        Intent intent = new Intent();

        intent.setAction("com.pelsavio.vpn.cloud.FEATURE_UPDATE_ACTION");
        intent.putExtra("feature", "adBlock");
        intent.putExtra("enabled", adBlock);
        intent.putExtra("success", bSuccess);
        intent.putExtra("errMsg", errMsg);

        sendBroadcast(intent);
    }

    public boolean isVPNConnected = false;

    /**
     * Keyed by client ID, so each client holds at most one callback. The explicit synchronized
     * blocks lock the map itself, the same monitor Collections.synchronizedMap uses, so they also
     * exclude the map's own methods.
     */
    private final Map<String, TmVPNStateCallback> mListeners =
            Collections.synchronizedMap(new HashMap<String, TmVPNStateCallback>());

    private void notifyVPNStateCallbacks(int vpnState) {
        // notify to all listener
        Log.d(TAG, "notifyVPNStateCallbacks - code : " + vpnState);
        // notify listeners
        Object[] listeners = null;
        // Entries are copied under the lock and callbacks run outside it, so a slow client cannot
        // hold up register or unregister calls, and removals during delivery do not disturb the
        // loop.
        synchronized (mListeners) {
            if (mListeners.size() > 0) {
                listeners = new Object[mListeners.size()];
                listeners = mListeners.entrySet().toArray(listeners);
            }
        }


        // broadcast to each client
        if(listeners == null) {
            Log.e(TAG, "listener is empty");
            return;
        }

        for (int i = 0; i < listeners.length; i++) {
            Map.Entry<String, TmVPNStateCallback> entry = (Map.Entry<String, TmVPNStateCallback>) listeners[i];
            Log.d(TAG, "notifyVPNStateCallbacks - key : " + entry.getKey());
            try {
                TmVPNStateCallback cb = entry.getValue();
                if (cb != null) {
                    cb.notifyChange(vpnState);
                } else {
                    Log.d(TAG, "cb is null");
                }
            } catch (DeadObjectException e) {
                Log.e(TAG ,"got DeadObjectException, remove listener");
                mListeners.remove(entry.getKey());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "notifyVPNStateCallback end");

    }

    /**
     * Asks CharonVpnService to connect (command 17) with the current type and region; isRetry
     * becomes the reload-profile flag, so retries and successful feature updates request a profile
     * reload.
     */
    private void startCharonCloudVPNService(boolean isRetry) {
        Log.d(TAG, "startCharonCloudVPNService");

        Intent intent = new Intent(getApplicationContext(), CharonVpnService.class);
        Bundle bundle = new Bundle();


        bundle.putInt("CHARON_VPN_SERVICE_COMMAND", 17);
        // pass cloud type
        bundle.putString("KEY_VPN_CLOUD_TYPE", vpnCloudType);

        bundle.putString("KEY_VPN_REGION", vpnRegion);
        bundle.putBoolean("KEY_RELOAD_PROFILE", isRetry);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * Sends disconnect command 19 and then stops CharonVpnService, but only when startService
     * found the component; any failure is logged and swallowed.
     */
    public void stopCharonVPNService() {
        Log.d(TAG, "stopCharonVPNService");
        if (mStopingVPN) {
            return;
        }

        mStopingVPN = true;
        try {
            Intent intent = new Intent(getApplicationContext(), CharonVpnService.class);
            Bundle bundle = new Bundle();

            bundle.putInt("CHARON_VPN_SERVICE_COMMAND", 19);
            intent.putExtras(bundle);
            ComponentName cn = startService(intent);
            if (cn != null) {
                stopService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop CharonVpnService", e);
        } finally {
            mStopingVPN = false;
        }

    }

    /**
     * Binder interface returned to bound clients; setVpnConnect drives every state broadcast and
     * callback notification.
     */
    private YamatoCloudVPNRemoteService.Stub mVpnServiceBinder = new YamatoCloudVPNRemoteService.Stub() {

        @Override
        public void setVpnConnect(boolean connect, int errorCode, Bundle detail) throws RemoteException {

            // errorCode carries the state value; the error code used for retry decisions is read
            // from detail instead.
            VpnStateService.State newState = VpnStateService.State.getVpnStateFromInt(errorCode);
            Log.d(TAG, "setVpnConnect: " + connect
                    + ", current VPN status : " + isVPNConnected
                    + ", newState: " + newState
                    + ", state: " + state);
            Log.d(TAG, "setVpnConnect: " + detail);

            // A repeated report of the same state is ignored, so each change is broadcast once;
            // after a retry the next different state passes again.
            if (state == newState)
                return;

            state = newState;

            // With connect true only CONNECTED produces output; any other state just records the
            // new state and the connected flag.
            if (connect) {
                isVPNConnected = true;
                if (state == VpnStateService.State.CONNECTED) { // vpn connected
                    Log.d(TAG, "VPN CONNECTED (" + vpnCloudType + ")");
                    broadcastVpnState(17, detail);
                    notifyVPNStateCallbacks(17);
                    Log.d(TAG, "SDK version:" + VersionInfo.getFullVerString());
                } else {
                    Log.d(TAG, "Wrong State");
                }

            } else {
                isVPNConnected = false;
                if (state == VpnStateService.State.DISABLED) {
                    Log.d(TAG, "VPN DISCONNECTED");
                    int connErr = detail.getInt("VPN_ERROR_CODE", 2);
                    // When needRetry returns true it has already relaunched the tunnel, so no
                    // disconnect is reported to clients.
                    if (needRetry(connErr)) {
                        Log.d(TAG, "VPN need retry, errCode: " + connErr);
                    } else {
                        broadcastVpnState(18, detail);
                        notifyVPNStateCallbacks(18);
                    }

                } else if (state == VpnStateService.State.DISCONNECTING) {
                    broadcastVpnState(19, detail);
                    notifyVPNStateCallbacks(19);
                } else if (state == VpnStateService.State.CONNECTING) {
                    broadcastVpnState(20, detail);
                    notifyVPNStateCallbacks(20);
                } else if(state == VpnStateService.State.STATE_UNKNOWN) {
                    Log.e(TAG, "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_UNKNOW_STATUS");
                    broadcastVpnState(18, detail);
                } else {
                    // an unhandled state is broadcast like a disconnect
                    Log.e(TAG, "[setVpnConnect] unhandled errorCode: " + state);
                    broadcastVpnState(18, detail);
                }
            }
        }

        private String vpnGateway;

        @Override
        public String getGateway() throws RemoteException {
            // Read from preferences on every call; the field only keeps the last value returned.
            vpnGateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());

            return vpnGateway;
        }

        private String vpnCertP12Pwd;

        @Override
        public String getP12CertPwd() throws RemoteException {

            vpnCertP12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());

            return vpnCertP12Pwd;
        }

        @Override
        public float getDeviceStat(int productType, int statType) throws RemoteException {
            if (productType == 0  || statType == 0) {
                Log.e(TAG, "product type or stat type cannnot be zero !!");
            }
            return 0;
        }

        @Override
        public void registerCallback(String clientId, TmVPNStateCallback cb) throws RemoteException {

            synchronized (mListeners) {
                Log.i(TAG, "registerCallback: " + clientId);
                // Remove then put replaces any earlier callback from the same client.
                mListeners.remove(clientId);
                mListeners.put(clientId, cb);
            }
        }

        @Override
        public void unregisterCallback(String clientId) throws RemoteException {
            synchronized (mListeners) {
                Log.i(TAG, "unregisterCallback: " + clientId);
                mListeners.remove(clientId);
            }
        }

        @Override
        public boolean isVpnConnected() throws RemoteException {
            return isVPNConnected;
        }

        @Override
        public int getState() {
            // Returns the enum ordinal, so clients depend on the declaration order of
            // VpnStateService.State.
            return state.ordinal();
        }

    };

    /**
     * The request is wrapped by RetryWithDelay(2, 1500), and doOnError comes after it, so it sees
     * only the final failure: it clears the changed flag and broadcasts failure, then the error
     * consumer broadcasts failure again and starts the tunnel without reload. A false result
     * starts without reload, leaves the flag set and broadcasts nothing; true reloads, clears the
     * flag and broadcasts success.
     */
    private void updateFeature(boolean enable, String device) {
        String cmd = enable ? "enable" : "disable";
        RetrofitYamatoTaskImpl.get(this).enableFeature(device, enable)
                .retryWhen(new RetryWithDelay(2, 1500))
                .doOnError(doOnError -> {
                    Log.e(TAG, cmd + " feature retry limit reached. set setAdBlockChanged false.");
                    PreferenceUtils.setAdBlockChanged(this, false);
                    updateAdBlockState(enable, false, doOnError.getMessage() != null ?
                            doOnError.getMessage() : "Unknown error");
                })
                .subscribe(
                        result -> {
                            Log.d(TAG, cmd + " feature ret: " + result);

                            startCharonCloudVPNService(result);
                            if (result) {
                                PreferenceUtils.setAdBlockChanged(this, false);
                                updateAdBlockState(enable, result, "");
                            }
                        },
                        error -> {
                            Log.e(TAG, "callWTP: " + error.getMessage(), error);
                            updateAdBlockState(enable, false, error.getMessage());
                            startCharonCloudVPNService(false);
                        });
    }
}
