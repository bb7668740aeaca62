// Stand-in for com.wireguard.config.InetEndpoint (WireGuard tunnel library; the served artifact needs its native
// engine and returns java.util.Optional): a peer's "host:port" endpoint.
package com.wireguard.config;

public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Reads "host:port" or "[IPv6]:port". */
    public static InetEndpoint parse(String endpoint) {
        int colon = endpoint.lastIndexOf(':');
        if (colon <= 0 || colon == endpoint.length() - 1) {
            throw new IllegalArgumentException("Endpoint without port: " + endpoint);
        }
        String host = endpoint.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new InetEndpoint(host, Integer.parseInt(endpoint.substring(colon + 1)));
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }
}
