package com.pelsavio.service;

import android.content.Context;
import android.net.Uri;

import com.pelsavio.wifiprotection.us.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Server URLs and job constants. The URLs come from the service_* string settings and are filled
 * by initString, which must run before a job builds its URL.
 */
public class ServiceConfig {
    /** Account and licence server, ending in "/" so that an endpoint name can be appended. */
    public static String HTTP_OMEGA_URL = null;
    /** Path part of HTTP_OMEGA_URL; it starts every signed Omega message. */
    public static String URL_OMEGA_PATH = null;
    /** host[:port] of HTTP_OMEGA_URL; it ends every signed Omega message. */
    public static String OMEGA_SERVER = null;
    /** Endpoint prefix of the licence calls (".skus", ".seats.use_license" ...). */
    public static String OMEGA_URL_BUILD = "license";
    public static String HTTP_MAVEN_SERVER = null;
    public static String PMAC_SERVER = null;
    public static String PMAC_CID = "PWP";
    /** Version-control server: client authentication. */
    public static String HTTP_VC_SERVER = null;

    public static final Set<Integer> NORMAL_RECOVERABLE_ERROR_SET = errnoSet(1009, 500, 502, 503, 504);
    public static final Set<Integer> EC_RECOVERABLE_ERROR_SET = errnoSet(1009, 500, 502, 503, 504);
    public static final Set<Integer> PMAC_RECOVERABLE_ERROR_SET = errnoSet(1009, 500, 502, 503, 504);

    /** Start actions of which only the newest queued job is kept. */
    public static final Set<String> SINGLE_JOB_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.pelsavio.start.PostWiFiInformationRequest",
            "com.pelsavio.start.RegisterDestinationIDRequest",
            "com.pelsavio.start.GetPopupByDeviceV2Request",
            "com.pelsavio.start.GetClientAuthenticationRequest")));

    private static Set<Integer> errnoSet(Integer... errnos) {
        return Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(errnos)));
    }

    public static String makeLogTag(Class<?> cls) {
        String tag = "TMPWP_" + cls.getSimpleName();
        // Tags are limited to 23 characters on older Android versions.
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static synchronized void initString(Context context) {
        HTTP_OMEGA_URL = context.getString(R.string.service_omega_url);
        Uri omega = Uri.parse(HTTP_OMEGA_URL);
        URL_OMEGA_PATH = omega.getPath();
        OMEGA_SERVER = omega.getHost() + (omega.getPort() != -1 ? ":" + omega.getPort() : "");
        HTTP_MAVEN_SERVER = context.getString(R.string.maven_endpoint);
        PMAC_SERVER = context.getString(R.string.service_pmac_server);
        HTTP_VC_SERVER = context.getString(R.string.service_vc_server);
    }
}
