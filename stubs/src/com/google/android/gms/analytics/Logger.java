// Stand-in for com.google.android.gms.analytics.Logger (Google Analytics for Android, not served by the registry).
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);

    class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;
    }
}
