// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android, not served by the registry):
// a hit is the builder's map plus the tracker's screen name and app version; it is logged, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        params.put("&aip", enabled ? "0" : "1");
    }

    public void setAppVersion(String version) {
        params.put("&av", version);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(params);
        all.putAll(hit);
        if (analytics.isVerbose()) {
            Log.v(TAG, (analytics.isDryRun() ? "Dry run, hit not sent: " : "Hit not sent (no analytics service): ") + all);
        }
    }
}
