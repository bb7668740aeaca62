// Stand-in for com.wireguard.android.backend.GoBackend (WireGuard tunnel library; the served artifact loads the
// native wireguard-go engine): a device-level engine is not rebuilt. This one builds no tunnel; it keeps which tunnel
// is up (one at a time) and answers the states a tunnel would be in.
package com.wireguard.android.backend;

import android.content.Context;
import android.util.Log;

import com.wireguard.config.Config;

public final class GoBackend implements Backend {
    private static final String TAG = "WireGuard/GoBackend";

    private Tunnel currentTunnel;

    public GoBackend(Context context) {
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State original = currentTunnel != null && currentTunnel.getName().equals(tunnel.getName())
                ? Tunnel.State.UP : Tunnel.State.DOWN;
        if (state == Tunnel.State.TOGGLE) {
            state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == Tunnel.State.UP) {
            if (config == null) {
                throw new IllegalArgumentException("No config for tunnel " + tunnel.getName());
            }
            if (currentTunnel != null && original == Tunnel.State.DOWN) {
                Log.i(TAG, "Bringing down " + currentTunnel.getName());
            }
            currentTunnel = tunnel;
            Log.i(TAG, "Bringing up " + tunnel.getName() + " (" + config.getPeers().size() + " peers, no tunnel device)");
        } else if (original == Tunnel.State.UP) {
            currentTunnel = null;
            Log.i(TAG, "Bringing down " + tunnel.getName());
        }
        return state;
    }
}
