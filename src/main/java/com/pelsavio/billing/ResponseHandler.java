package com.pelsavio.billing;

import android.os.Handler;

import com.pelsavio.util.Log;

/**
 * Where BillingAgent reports to the screen that started billing: one Handler, the one registered
 * last, receives the BillingAgent.MSG_* codes as msg.what.
 */
public class ResponseHandler {
    private static final String LOG_TAG = "ResponseHandler";

    private static Handler sObserver;

    public static synchronized void registerObserver(Handler handler) {
        sObserver = handler;
    }

    static synchronized void sendMessage(int what) {
        if (sObserver == null) {
            Log.d(LOG_TAG, "no observer for message " + what);
            return;
        }
        sObserver.sendEmptyMessage(what);
    }
}
