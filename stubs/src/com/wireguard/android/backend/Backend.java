// Stand-in for com.wireguard.android.backend.Backend (WireGuard tunnel library; the served artifact needs its native
// engine): the engine that brings tunnels up and down.
package com.wireguard.android.backend;

import com.wireguard.config.Config;

public interface Backend {
    /** Sets the tunnel to UP or DOWN (TOGGLE flips it) and returns the state it is in afterwards. */
    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;
}
