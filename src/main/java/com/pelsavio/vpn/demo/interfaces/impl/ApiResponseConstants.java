/*
 * Holds integer result codes for certificate downloads and feature API calls, a 403 error code
 * with its keyword string, and a lookup that turns a result code into its constant name.
 */
package com.pelsavio.vpn.demo.interfaces.impl;

public class ApiResponseConstants {
    public static final int CERT_DOWNLOAD_OK = 0;
    public static final int CERT_DOWNLOAD_TOKEN_FAIL = 1;
    public static final int CERT_DOWNLOAD_KEY_FAIL = 2;
    public static final int CERT_DOWNLOAD_FAIL = 3;
    public static final int CERT_DOWNLOAD_PROFILE_TEMPLATE_FAIL = 4;
    public static final int API_FEATURE_OK = 4;
    public static final int API_FEATURE_FAIL = 5;

    public static int ERROR_CODE_403 = 403;
    public static String ERROR_KEYWORD_MSG = "TOKEN403";

    /**
     * Handles only the five certificate-download codes, so 5 returns UNKNOWN, and 4 returns
     * CERT_DOWNLOAD_PROFILE_TEMPLATE_FAIL even when it was passed as API_FEATURE_OK.
     */
    public static final String getRetCodeName(int retCode) {
        switch (retCode) {
            case CERT_DOWNLOAD_OK:
                return "CERT_DOWNLOAD_OK";
            case CERT_DOWNLOAD_TOKEN_FAIL:
                return "CERT_DOWNLOAD_TOKEN_FAIL";
            case CERT_DOWNLOAD_KEY_FAIL:
                return "CERT_DOWNLOAD_KEY_FAIL";
            case CERT_DOWNLOAD_FAIL:
                return "CERT_DOWNLOAD_FAIL";
            case CERT_DOWNLOAD_PROFILE_TEMPLATE_FAIL:
                return "CERT_DOWNLOAD_PROFILE_TEMPLATE_FAIL";
        }

        return "UNKNOWN";
    }
}
