// Stand-in for com.wireguard.config.Config (WireGuard tunnel library; the served artifact needs its native engine):
// a tunnel config in wg-quick text form, of which the peers and their endpoints are read.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Config {
    private final List<Peer> peers;

    private Config(List<Peer> peers) {
        this.peers = Collections.unmodifiableList(peers);
    }

    /** Reads the [Peer] sections and their "Endpoint = host:port" lines; comments after '#' are ignored. */
    public static Config parse(String text) throws IOException {
        List<Peer> peers = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        boolean inPeer = false;
        boolean peerOpen = false;
        InetEndpoint endpoint = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                if (peerOpen) {
                    peers.add(new Peer(endpoint));
                }
                inPeer = line.equalsIgnoreCase("[Peer]");
                peerOpen = inPeer;
                endpoint = null;
            } else if (inPeer) {
                int equals = line.indexOf('=');
                if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase("Endpoint")) {
                    endpoint = InetEndpoint.parse(line.substring(equals + 1).trim());
                }
            }
        }
        if (peerOpen) {
            peers.add(new Peer(endpoint));
        }
        return new Config(peers);
    }

    public List<Peer> getPeers() {
        return peers;
    }
}
