// Stand-in for org.strongswan.android.logic.VpnStateService (strongSwan VPN client fork, a device-level engine not
// served by the registry): a bound Service that tells the state CharonVpnService last reported.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class VpnStateService extends Service {
    /**
     * The ordinal is sent over binder (YamatoCloudVPNRemoteService.setVpnConnect and getState) and
     * read back with getVpnStateFromInt, so the order is part of that contract.
     */
    public enum State {
        STATE_UNKNOWN,
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING;

        public static State getVpnStateFromInt(int value) {
            State[] states = values();
            return value >= 0 && value < states.length ? states[value] : STATE_UNKNOWN;
        }

        public boolean isConnected() {
            return this == CONNECTED;
        }

        public boolean isConnecting() {
            return this == CONNECTING;
        }

        public boolean isOff() {
            return this == DISABLED || this == STATE_UNKNOWN;
        }
    }

    private static volatile State state = State.DISABLED;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    static void setState(State newState) {
        state = newState;
    }

    public State getState() {
        return state;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
