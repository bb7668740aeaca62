/*
 * Builds a small form of report fields and URL-encodes every value. It then posts the form as one
 * parameter map to the feedback path of the domain that YamatoCertManager gives for the stored
 * gateway. The request takes the P12 file name from YamatoCertManager and the certificate password
 * from PreferenceUtils. The reply is only written to a debug log line.
 */
package com.pelsavio.vpn.utils;

import android.content.Context;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoBaseSSLRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports an unsupported device, or a site the local proxy could not handle, to the VPN backend.
 * The report is sent on a worker thread with the device's client certificate.
 */
public class FeedbackUtils {
    private static final String TAG = "FeedbackUtils";
    public static final String API_FEEDBACK_PATH = "/1.0/feedback";

    private final Context context;

    public FeedbackUtils(Context context) {
        // Keeps the application context, since the request finishes after the call returns and may
        // outlive the caller.
        this.context = context.getApplicationContext();
    }

    public void feedbackBlockDevice(String deviceInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "blockDevice");
        params.put("deviceInfo", deviceInfo);
        send(params);
    }

    public void feedbackByPassDomain(String url, String nativeHttpResponse, String nativeError,
                                     int nativeErrorCode) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "bypassDomain");
        params.put("url", url);
        params.put("httpResponse", nativeHttpResponse);
        params.put("error", nativeError);
        // The numeric code is turned into text because every form value is a string and passes
        // through encode.
        params.put("errorCode", String.valueOf(nativeErrorCode));
        send(params);
    }

    /**
     * YamatoBaseSSLRequest sends form values as given, so they are encoded here.
     */
    private static String encode(String value) {
        try {
            // Null becomes an empty value rather than the text null. UTF-8 is a charset every Java
            // platform supports, so the catch is not expected to run.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private void send(Map<String, String> params) {
        // Values are replaced in place in the caller's map, so the log line below reads the
        // encoded type. The fixed type names contain no characters that encoding changes.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            entry.setValue(encode(entry.getValue()));
        }
        String gateway = PreferenceUtils.getCurrentVPNGateway(context);
        String endPoint = YamatoCertManager.getCurrentUseVpnDomain(gateway) + API_FEEDBACK_PATH;
        ArrayList<Map<String, String>> paramsList = new ArrayList<>();
        paramsList.add(params);
        new YamatoBaseSSLRequest().doAsyncPostRequest(endPoint, paramsList,
                YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE),
                PreferenceUtils.getCertPwd(context),
                response -> Log.d(TAG, "feedback " + params.get("type") + " response: " + response));
    }
}
