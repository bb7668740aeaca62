/*
 * Tries a plain TCP connect to the stored gateway on each listed port in turn and only logs the
 * outcome; nothing is returned or stored. Each unanswered port can wait up to 3000 ms, so a silent
 * gateway costs about 12 seconds for the four ports.
 */
package com.pelsavio.vpn.utils;

import android.content.Context;
import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes whether the current VPN gateway accepts TCP connections on the ports the VPN uses.
 * Blocking: call it off the main thread.
 */
public class PortDetectHelper {
    private static final String TAG = "PortDetectHelper";
    private static final int[] PORTS = {443, 500, 4500, 1194};
    private static final int TIMEOUT_MS = 3000;

    public static void checkMultiPortsAccessibility(Context context) {
        String gateway = PreferenceUtils.getCurrentVPNGateway(context);
        // Null and empty gateways both stop here, before any socket is made.
        if (TextUtils.isEmpty(gateway)) {
            Log.d(TAG, "checkMultiPortsAccessibility: no gateway");
            return;
        }
        for (int port : PORTS) {
            boolean reachable = false;
            // A new socket per port, closed in finally whether or not the connect worked, so a
            // failed attempt leaves no open handle.
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(gateway, port), TIMEOUT_MS);
                reachable = true;
            } catch (Exception e) {
                Log.d(TAG, "port " + port + ": " + e.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
            Log.d(TAG, "gateway " + gateway + " port " + port + " reachable: " + reachable);
        }
    }
}
