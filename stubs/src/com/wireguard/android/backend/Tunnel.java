// Stand-in for com.wireguard.android.backend.Tunnel (WireGuard tunnel library; the served artifact needs its native
// engine): a named tunnel and its states.
package com.wireguard.android.backend;

public interface Tunnel {
    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    String getName();
}
