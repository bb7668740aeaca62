package com.pelsavio.vpn.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.utils.Log;

import org.strongswan.android.logic.VpnStateService;

/**
 * Asks the cloud VPN service of this app whether the VPN is connected and in which state.
 */
public class YamatoCloudVPN {
    private static final String TAG = "YamatoCloudVPN";

    public interface StatusCallback {
        /**
         * @param connected the service reports the VPN connected
         * @param state     the service's VPN state, never null; DISABLED when it cannot be asked
         */
        void result(boolean connected, VpnStateService.State state);
    }

    /**
     * Binds YamatoCloudVpnService, reads its state and unbinds again. The callback runs once, on
     * the main thread when the service answers, or on the calling thread when it cannot be bound.
     */
    public static void getStatus(Context context, StatusCallback callback) {
        final Context appContext = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                YamatoCloudVPNRemoteService remote = YamatoCloudVPNRemoteService.Stub.asInterface(service);
                boolean connected = false;
                VpnStateService.State state = VpnStateService.State.DISABLED;
                try {
                    connected = remote.isVpnConnected();
                    // the service sends State.ordinal()
                    int ordinal = remote.getState();
                    VpnStateService.State[] states = VpnStateService.State.values();
                    if (ordinal >= 0 && ordinal < states.length) {
                        state = states[ordinal];
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "getStatus: " + e.getMessage());
                }
                try {
                    appContext.unbindService(this);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "unbind: " + e.getMessage());
                }
                Log.d(TAG, "getStatus, vpn: " + connected + ", state: " + state);
                callback.result(connected, state);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected");
            }
        };

        boolean bound = false;
        try {
            bound = appContext.bindService(new Intent(appContext, YamatoCloudVpnService.class),
                    connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "bindService: " + e.getMessage());
        }
        if (!bound) {
            Log.d(TAG, "getStatus: service not bound");
            callback.result(false, VpnStateService.State.DISABLED);
        }
    }
}
