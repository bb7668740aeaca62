// Stand-in for com.wireguard.config.Peer (WireGuard tunnel library; the served artifact needs its native engine and
// returns java.util.Optional where the app reads j$.util.Optional): one [Peer] section of a tunnel config.
package com.wireguard.config;

import j$.util.Optional;

public final class Peer {
    private final InetEndpoint endpoint;

    Peer(InetEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Optional<InetEndpoint> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }
}
