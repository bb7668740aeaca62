// Stand-in for com.wireguard.android.model.YamatoTunnel (the WireGuard app's tunnel model, customised for this app
// and absent from the checkout): the tunnel of one region with its config.
package com.wireguard.android.model;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

public final class YamatoTunnel implements Tunnel {
    private final String name;
    private final Config config;

    YamatoTunnel(String name, Config config) {
        this.name = name;
        this.config = config;
    }

    @Override
    public String getName() {
        return name;
    }

    public Config getConfig() {
        return config;
    }
}
