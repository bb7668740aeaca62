package com.pelsavio.vpn.common;

import org.strongswan.android.logic.VpnStateService;

/**
 * Listener of the VPN fragments (TmVpnFragment, DrYamatoVpnFragment) for the shared VPN service.
 */
public interface TmVpnServiceStateCallback {
    /**
     * The shared VPN service is bound and ready for calls.
     */
    void tmVpnServiceReady(IRemoteTmVPNService service);

    /**
     * State codes as sent through TmVPNStateCallback.notifyChange: 0 connected, 2 disconnected,
     * 3 nginx reloaded, 4 error, 5 device not supported, 6 Android 5.0 issue, 7 unreachable,
     * 8 permission denied.
     */
    void vpnServiceStateChange(int state);

    void vpnServiceStateReady(VpnStateService service);

    void tmVpnServiceError(int errorCode);
}
