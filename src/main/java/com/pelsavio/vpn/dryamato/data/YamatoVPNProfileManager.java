package com.pelsavio.vpn.dryamato.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in profiles that the test screens offer. vpnList and getVPNProfileList() hold the same
 * entries in the same order; vpnProfileMap is keyed by gateway.
 */
public class YamatoVPNProfileManager {

    public static List<YamatoVPNProfile> vpnList = new ArrayList<>();
    public static Map<String, YamatoVPNProfile> vpnProfileMap = new HashMap<>();

    static {
        // the local stand-in backend
        add(new YamatoVPNProfile("Local test server", "127.0.0.1",
                "http://127.0.0.1:18080/yamato", 3));
    }

    private static void add(YamatoVPNProfile profile) {
        vpnList.add(profile);
        vpnProfileMap.put(profile.getGateway(), profile);
    }

    /**
     * Null when the gateway is not in the catalogue.
     */
    public static YamatoVPNProfile getVPNProfile(String gateway) {
        return gateway == null ? null : vpnProfileMap.get(gateway);
    }

    public static List<YamatoVPNProfile> getVPNProfileList() {
        return vpnList;
    }
}
