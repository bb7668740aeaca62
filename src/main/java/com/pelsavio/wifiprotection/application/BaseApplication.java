package com.pelsavio.wifiprotection.application;

import android.app.Application;
import android.content.Context;

/**
 * Base of the app's Application. It makes the application context reachable through
 * Global.get(AppKeys.KeyAppContext) from code that has no context of its own.
 */
public class BaseApplication extends Application {

    /**
     * Put here rather than in onCreate, because content providers are created, and may read it,
     * before Application.onCreate runs. The Application itself is the application context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Global.put(AppKeys.KeyAppContext, this);
    }
}
