// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics for Android, not served by the
// registry): an analytics service is not rebuilt; this hands out trackers that log their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }
    };
    private int logLevel = Logger.LogLevel.WARNING;
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker settings resource is not read: there is no property to send to. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    boolean isVerbose() {
        return logLevel <= Logger.LogLevel.VERBOSE;
    }

    boolean isDryRun() {
        return dryRun;
    }
}
