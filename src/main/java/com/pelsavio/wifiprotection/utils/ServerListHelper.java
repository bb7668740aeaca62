package com.pelsavio.wifiprotection.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelsavio.model.Server;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The VPN server locations: data-centre codes (e.g. "jp", "uswest") and their display names, the
 * list the location picker shows, and the recommended servers found by a speed test of the
 * gateways.
 */
public class ServerListHelper {
    private static final String TAG = LogInformation.makeLogTag(ServerListHelper.class);

    /**
     * Display names are string resources named "dc_name_<code>"; a code without one shows as it is.
     */
    private static final String NAME_RESOURCE_PREFIX = "dc_name_";
    private static final int DEFAULT_GATEWAY_PORT = 443;
    private static final int SPEED_TEST_TIMEOUT_MS = 3000;

    /**
     * Code to display name of the known data centres. Its key set is the data-centre list used
     * until one has been downloaded. Names are the codes until init has read the resources.
     */
    public static final Map<String, String> mDcNameMap = new LinkedHashMap<>();

    private static boolean sInitialized = false;

    static {
        for (String code : new String[]{"jp", "uswest", "uk", "au", "nz", "sg", "case", "tw"}) {
            mDcNameMap.put(code, code);
        }
    }

    /**
     * Reads the display names of the known codes in the current language. Done once unless
     * reload is true (e.g. after a language change).
     */
    public static synchronized void init(Context context, boolean reload) {
        if (sInitialized && !reload) {
            return;
        }
        for (String code : mDcNameMap.keySet()) {
            mDcNameMap.put(code, readName(context, code));
        }
        sInitialized = true;
    }

    private static String readName(Context context, String code) {
        String name = Utils.getStringResourceByKey(context, NAME_RESOURCE_PREFIX + code);
        return TextUtils.isEmpty(name) ? code : name;
    }

    /**
     * The code itself when it has no name.
     */
    public static synchronized String convertCode2Name(String code) {
        String name = code == null ? null : mDcNameMap.get(code);
        return name == null ? code : name;
    }

    /**
     * The name itself when no code has that name (it may already be a code).
     */
    public static synchronized String convertName2Code(String name) {
        for (Map.Entry<String, String> entry : mDcNameMap.entrySet()) {
            if (TextUtils.equals(entry.getValue(), name)) {
                return entry.getKey();
            }
        }
        return name;
    }

    /**
     * One Server per data centre, sorted by display name. New codes are added to the name map.
     */
    public static synchronized List<Server> parseServerList(Context context, Set<String> dataCenters) {
        TreeMap<String, Server> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String code : dataCenters) {
            if (!mDcNameMap.containsKey(code) || TextUtils.equals(mDcNameMap.get(code), code)) {
                mDcNameMap.put(code, readName(context, code));
            }
            String name = mDcNameMap.get(code);
            byName.put(name, new Server(code, name));
        }
        return new ArrayList<>(byName.values());
    }

    /**
     * The display name of the server the last speed test recommended.
     */
    public static String getDefaultRecommendServer(Context context) {
        return convertCode2Name(PreferenceHelper.getInstance(context).getLastRecommendServer());
    }

    /**
     * Speed test: times a TCP connection to each gateway ("host" or "host:port", keyed by
     * data-centre code) and returns the display names of the fastest two that are not under
     * maintenance, fastest first. The fastest is stored as the last recommended server. When no
     * gateway answers, the last recommended server is returned. Blocks; call it off the main
     * thread.
     */
    public static ArrayList<String> detectRecommendServers(Context context, Map<String, String> gateways,
                                                           Set<String> maintained) {
        TreeMap<Long, String> byTime = new TreeMap<>();
        if (gateways != null) {
            for (Map.Entry<String, String> entry : gateways.entrySet()) {
                String code = entry.getKey();
                if (maintained != null && maintained.contains(code)) {
                    continue;
                }
                long time = connectTime(entry.getValue());
                Log.d(TAG, "speed test " + code + ": " + time + " ms");
                if (time >= 0) {
                    // Equal times keep the first gateway measured.
                    while (byTime.containsKey(time)) {
                        time++;
                    }
                    byTime.put(time, code);
                }
            }
        }

        ArrayList<String> servers = new ArrayList<>();
        for (String code : byTime.values()) {
            servers.add(convertCode2Name(code));
            if (servers.size() == 2) {
                break;
            }
        }
        if (servers.isEmpty()) {
            servers.add(getDefaultRecommendServer(context));
        } else {
            PreferenceHelper.getInstance(context).setLastRecommendServer(byTime.firstEntry().getValue());
        }
        return servers;
    }

    /**
     * Milliseconds to open a TCP connection, or -1 when it fails.
     */
    private static long connectTime(String gateway) {
        if (TextUtils.isEmpty(gateway)) {
            return -1;
        }
        String host = gateway;
        int port = DEFAULT_GATEWAY_PORT;
        int colon = gateway.lastIndexOf(':');
        if (colon > 0 && gateway.indexOf(':') == colon) {
            host = gateway.substring(0, colon);
            try {
                port = Integer.parseInt(gateway.substring(colon + 1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        long start = SystemClock.elapsedRealtime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), SPEED_TEST_TIMEOUT_MS);
            return SystemClock.elapsedRealtime() - start;
        } catch (IOException | IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Servers in service first, those under maintenance after them.
     */
    public static class MaintenanceCmp implements Comparator<Server> {
        @Override
        public int compare(Server s1, Server s2) {
            return Boolean.compare(s1.getMaintained(), s2.getMaintained());
        }
    }
}
