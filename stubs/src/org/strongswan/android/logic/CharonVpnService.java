// Stand-in for org.strongswan.android.logic.CharonVpnService (strongSwan VPN client fork, a device-level VPN engine
// not served by the registry). It builds no tunnel: it takes the start and stop commands the app sends and reports
// the states a tunnel would pass through, the way the app's services read them:
// - "CHARON_VPN_SERVICE_COMMAND" 17 (start) / 19 (stop): reported to the cloud VPN service bound by action
//   "<package>.YAMATO_CLOUD_VPN_SERVICE" through YamatoCloudVPNRemoteService.setVpnConnect(connect, state ordinal,
//   detail with "VPN_ERROR_CODE"): CONNECTING then CONNECTED, or DISCONNECTING then DISABLED. As the engine does, a
//   WireGuard start ("KEY_VPN_CLOUD_TYPE" WG or SMART) goes to WGManager.toggle(region) and its stop to stop(); an
//   OpenVPN start runs OvpnBinaryCore on a thread of its own.
// - "CHARON_VPN_COMMAND" 1 (local) / 2 (cloud) start, 3 stop: reported to the shared VPN service bound by action
//   "<package>.SHARE_COMMON_SERVICE" through IRemoteTmVPNService.setVpnConnect(connected, false, 1).
// VpnStateService tells the last state. The policy, white list and proxy settings are kept, with no tunnel to apply
// them to.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.wireguard.android.WGManager;

import java.util.ArrayList;
import java.util.List;

import org.alrolin.android.OvpnBinaryCore;
import org.strongswan.android.logic.VpnStateService.State;

public class CharonVpnService extends Service {
    private static final String TAG = "CharonVpnService";

    private static final int CMD_CLOUD_START = 17;
    private static final int CMD_CLOUD_STOP = 19;
    private static final int CMD_LOCAL_START = 1;
    private static final int CMD_START = 2;
    private static final int CMD_STOP = 3;
    /** "VPN_ERROR_CODE" / errorCode 1: no error. */
    private static final int ERROR_NONE = 1;

    private static List<PolicyItem> policies = new ArrayList<>();
    private static int whiteListEnabled;
    private static int proxyEnabled;

    private final List<Runnable> pendingCloudReports = new ArrayList<>();
    private final List<Runnable> pendingCommonReports = new ArrayList<>();
    private YamatoCloudVPNRemoteService cloudService;
    private IRemoteTmVPNService commonService;
    private boolean cloudBound;
    private boolean commonBound;
    private WGManager wgManager;

    private final ServiceConnection cloudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cloudService = YamatoCloudVPNRemoteService.Stub.asInterface(service);
            flush(pendingCloudReports);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudService = null;
        }
    };

    private final ServiceConnection commonConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            commonService = IRemoteTmVPNService.Stub.asInterface(service);
            flush(pendingCommonReports);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commonService = null;
        }
    };

    public static synchronized void updatePolicy(List<PolicyItem> items) {
        Log.d(TAG, "updatePolicy: " + (items == null ? 0 : items.size()) + " items");
        policies = items == null ? new ArrayList<PolicyItem>() : new ArrayList<>(items);
    }

    /**
     * The engine checks the policy signature with its own key, which this stand-in does not have,
     * so no signature verifies.
     */
    public static boolean validatePolicy(byte[] policyJson, byte[] signature) {
        Log.d(TAG, "validatePolicy: no engine key, signature not verified");
        return false;
    }

    public static synchronized void enableWhiteList(int enabled) {
        Log.d(TAG, "enableWhiteList: " + enabled);
        whiteListEnabled = enabled;
    }

    public static synchronized void notifyProxyEnable(int enabled) {
        Log.d(TAG, "notifyProxyEnable: " + enabled);
        proxyEnabled = enabled;
    }

    /** The engine runs on the platform VpnService, which every supported SDK has. */
    public static boolean isSDKSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        int cloudCommand = intent.getIntExtra("CHARON_VPN_SERVICE_COMMAND", -1);
        int command = intent.getIntExtra("CHARON_VPN_COMMAND", -1);
        Log.d(TAG, "onStartCommand: CHARON_VPN_SERVICE_COMMAND " + cloudCommand + ", CHARON_VPN_COMMAND " + command);
        if (cloudCommand == CMD_CLOUD_START) {
            final String type = intent.getStringExtra("KEY_VPN_CLOUD_TYPE");
            final String region = intent.getStringExtra("KEY_VPN_REGION");
            Log.d(TAG, "start: type " + type + ", region " + region + ", reload " + intent.getBooleanExtra("KEY_RELOAD_PROFILE", false));
            if ("VPN_CLOUD_TYPE_OVPN".equals(type)) {
                new Thread(new OvpnBinaryCore(this), "OvpnBinaryCore").start();
            } else {
                if (wgManager == null) {
                    wgManager = new WGManager(this);
                }
                wgManager.toggle(region).subscribe(state -> Log.d(TAG, "WireGuard " + region + ": " + state),
                        error -> Log.e(TAG, "WireGuard " + region + ": " + error));
            }
            reportCloud(false, State.CONNECTING);
            reportCloud(true, State.CONNECTED);
        } else if (cloudCommand == CMD_CLOUD_STOP) {
            if (wgManager != null) {
                wgManager.stop().subscribe(state -> Log.d(TAG, "WireGuard: " + state),
                        error -> Log.e(TAG, "WireGuard stop: " + error));
            }
            reportCloud(false, State.DISCONNECTING);
            reportCloud(false, State.DISABLED);
        } else if (command == CMD_LOCAL_START || command == CMD_START) {
            reportCommon(true, State.CONNECTED);
        } else if (command == CMD_STOP) {
            reportCommon(false, State.DISABLED);
        }
        return START_NOT_STICKY;
    }

    private void reportCloud(final boolean connect, final State state) {
        VpnStateService.setState(state);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                Bundle detail = new Bundle();
                detail.putInt("VPN_ERROR_CODE", ERROR_NONE);
                try {
                    cloudService.setVpnConnect(connect, state.ordinal(), detail);
                } catch (RemoteException e) {
                    Log.e(TAG, "setVpnConnect failed", e);
                }
            }
        };
        if (cloudService != null) {
            report.run();
            return;
        }
        pendingCloudReports.add(report);
        if (!cloudBound) {
            cloudBound = bind(".YAMATO_CLOUD_VPN_SERVICE", cloudConnection);
        }
    }

    private void reportCommon(final boolean connected, final State state) {
        VpnStateService.setState(state);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                try {
                    commonService.setVpnConnect(connected, false, ERROR_NONE);
                } catch (RemoteException e) {
                    Log.e(TAG, "setVpnConnect failed", e);
                }
            }
        };
        if (commonService != null) {
            report.run();
            return;
        }
        pendingCommonReports.add(report);
        if (!commonBound) {
            commonBound = bind(".SHARE_COMMON_SERVICE", commonConnection);
        }
    }

    private boolean bind(String actionSuffix, ServiceConnection connection) {
        Intent intent = new Intent(getPackageName() + actionSuffix).setPackage(getPackageName());
        boolean bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bind " + intent.getAction() + ": " + bound);
        return bound;
    }

    private static void flush(List<Runnable> reports) {
        List<Runnable> copy = new ArrayList<>(reports);
        reports.clear();
        for (Runnable report : copy) {
            report.run();
        }
    }

    @Override
    public void onDestroy() {
        if (cloudBound) {
            unbindService(cloudConnection);
        }
        if (commonBound) {
            unbindService(commonConnection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
