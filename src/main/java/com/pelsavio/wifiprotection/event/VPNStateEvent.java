package com.pelsavio.wifiprotection.event;

/**
 * EventBus event telling the main screen the VPN state: 17 connected, 18 disconnected.
 */
public class VPNStateEvent {
    private int vpnState;

    public VPNStateEvent setVpnState(int vpnState) {
        this.vpnState = vpnState;
        return this;
    }

    public int getVpnState() {
        return vpnState;
    }
}
