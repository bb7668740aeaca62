package com.pelsavio.wifiprotection.application;

import android.content.Context;

/**
 * The keys of the values kept in Global.
 */
public final class AppKeys {
    /**
     * The application context, put by BaseApplication when the application is attached.
     */
    public static final Global.Key<Context> KeyAppContext = new Global.Key<>("KeyAppContext");

    private AppKeys() {
    }
}
