/*
 * Sends telemetry events as GET requests whose URL carries the event fields as one comma-separated
 * string. ParamBuilder gathers one event's fields; send() builds the request and hands it to a
 * lazily created singleton. That singleton fires the request asynchronously on an OkHttp client
 * that sets a User-Agent on each call. Failed requests are parked in a concurrent queue, and each
 * later response re-sends one parked request, so retries wait until some call gets a response.
 */
package com.pelsavio.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TelemetryCollector {
    private static final String TAG = "TelemetryCollector";
    /**
     * These statics are set by the constructor from resources and read by ParamBuilder.build.
     * send() calls getInstance before build, so they are filled by then.
     */
    private static String URL;
    private static TelemetryCollector logger;
    private static String ENVIRONMENT;
    private static String MODULE_ID;
    private static String MODULE_UUID;

    private final OkHttpClient client;
    /**
     * Holds requests whose calls failed; they are replayed one per response received.
     */
    private final Queue<Request> requests;

    private TelemetryCollector(Context context) {
        URL = context.getString(R.string.telemetry_collector_url);
        ENVIRONMENT = context.getString(R.string.tc_environment);
        MODULE_ID = context.getString(R.string.module_id);
        MODULE_UUID = GUIDGenerate.moduleUUID(context);

        String appName = context.getString(R.string.app_name);
        // The app name is hex-encoded from its UTF-8 bytes, so "Ab" becomes the hex of bytes 0x41
        // 0x62. That hex is joined to the full version as name/version. An empty name gives the
        // fixed fallback.
        final String userAgent = appName != null && !appName.isEmpty()
                ? String.format("%s/%s", toHex(appName), VersionInfo.getFullVerString())
                : "UnknownUserAgent";

        // The interceptor sets User-Agent on every outgoing request, replacing any existing value.
        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request req = chain.request().newBuilder()
                            .header("User-Agent", userAgent)
                            .build();
                    return chain.proceed(req);
                })
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        requests = new ConcurrentLinkedQueue<>();
    }

    /**
     * Builds the instance on the first call from that context and returns the same instance
     * afterwards; later context arguments are ignored.
     */
    public static TelemetryCollector getInstance(Context context) {
        if (logger == null) {
            logger = new TelemetryCollector(context);
        }
        return logger;
    }

    /**
     * Starts the call asynchronously and returns at once; a null request is ignored. On failure
     * the request is queued. On any response, whatever its HTTP status, the oldest queued request
     * is sent through this same method. Replays therefore chain one at a time, and a replay that
     * fails again goes back into the queue.
     */
    public void enqueue(Request request) {
        if (request == null) return;

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    requests.add(call.request());
                } catch (Exception ex) {
                    Log.e(TAG, "add fail: ", ex);
                }
                Log.d(TAG, "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.v(TAG, "onResponse: " + response);
                    if (!requests.isEmpty()) {
                        enqueue(requests.poll());
                    }
                } finally {
                    // Closing the response frees its connection, and it runs even if the replay
                    // throws.
                    response.close();
                }
            }
        });
    }

    private static String toHex(String text) {
        return HashUtil.bytes2Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Collects one event's fields. caid, sn and guid start empty, so fields that are never set
     * still keep their comma slot.
     */
    public static class ParamBuilder {
        private final Context context;
        private String page;
        private String event;
        private String caid = "";
        private String sn = "";
        private String guid = "";
        private static final String fingerprint = "";
        private final JSONObject additionalInfo;
        private JSONObject srcCustomId;

        /**
         * Keeps the application context and loads the stored custom-id JSON, falling back to an
         * empty object when it does not parse. guid is filled from the stored uid only once the
         * EULA is accepted.
         */
        public ParamBuilder(Context context, String eventPage, String eventName) {
            this.context = context.getApplicationContext();
            this.page = eventPage;
            this.event = eventName;
            this.additionalInfo = new JSONObject();

            try {
                srcCustomId = new JSONObject(PreferenceHelper.getInstance(context).getCustomId());
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
                srcCustomId = new JSONObject();
            }

            if (PreferenceHelper.getInstance(context).getEulaAccepted())
                setGuid(PreferenceHelper.getInstance(context).uid());
        }

        /**
         * Adds the account ID for a logged-in user and, unless the license is a trial, the license
         * ID. A user who is not logged in leaves both empty.
         */
        public ParamBuilder setBasicInfo() {
            NetworkJobManager networkJobManager = NetworkJobManager.getInstance(context);
            if (networkJobManager.isLogin()) {
                setCaid(PreferenceHelper.getInstance(context).getConsumerAccountID());

                if (!networkJobManager.isTrial()) {
                    setSn(networkJobManager.getLicenseStatus("LICENSE_ID").licenseID);
                }
            }
            return this;
        }

        public ParamBuilder setCaid(String caid) {
            this.caid = caid;
            return this;
        }

        public ParamBuilder setSn(String sn) {
            this.sn = sn;
            return this;
        }

        public ParamBuilder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        /**
         * A pair with an empty or null key or value is dropped without notice.
         */
        public ParamBuilder addAdditionalInfo(String key, String value) {
            try {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    this.additionalInfo.put(key, value);
                }
            } catch (JSONException e) {
                android.util.Log.w(TAG, "addAdditionalInfo: " + key + ", " + value, e);
            }

            return this;
        }

        public ParamBuilder addSrcCustomizeId(String key, String value) {
            try {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    this.srcCustomId.put(key, value);
                }
            } catch (JSONException e) {
                android.util.Log.w(TAG, "addSrcCustomizeId: " + key + ", " + value, e);
            }

            return this;
        }

        /**
         * Field order is fixed: module id, hex page, hex event, fingerprint, caid, sn, guid,
         * environment, additional info, module UUID, custom ids. Empty values leave adjacent
         * commas, so every field keeps its position.
         */
        private Request build() {
            // Comma-separated telemetry fields appended to the collector URL
            String urlParam = MODULE_ID + ',' +
                    toHex(this.page) + ',' +
                    toHex(this.event) + ',' +
                    fingerprint + ',' +
                    this.caid + ',' +
                    this.sn + ',' +
                    this.guid + ',' +
                    ENVIRONMENT + ',' +
                    jsonParam(this.additionalInfo) + ',' +
                    MODULE_UUID + ',' +
                    jsonParam(this.srcCustomId);

            if (Utils.isDebuggable(context)) {
                Log.d(TAG, toString());
            }

            // The field string is appended to the configured URL with no separator, so the URL
            // resource must end where the fields begin.
            return new Request.Builder().url(URL + urlParam).get().build();
        }

        public void send() {
            TelemetryCollector logger = TelemetryCollector.getInstance(context);
            logger.enqueue(this.build());
        }

        @Override
        public String toString() {
            return "TC Param{" +
                    "page=" + page +
                    ", event=" + event +
                    ", caid=" + caid +
                    ", sn=" + sn +
                    ", guid=" + guid +
                    ", additionalInfo=" + additionalInfo +
                    ", srcCustomId=" + srcCustomId +
                    '}';
        }

        /**
         * A null or empty object gives an empty field. Otherwise the JSON is form-encoded as
         * UTF-8, so {"k":"v"} becomes %7B%22k%22%3A%22v%22%7D. Commas inside the JSON become %2C
         * and cannot be mistaken for field separators.
         */
        private static String jsonParam(final JSONObject object) {
            if (object == null || object.length() == 0) {
                return "";
            }

            try {
                return URLEncoder.encode(object.toString(), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                android.util.Log.w(TAG, "Failed to encode JSON parameter: " + object.toString(), e);
                return "";
            }
        }
    }
}
