package com.pelsavio.mainui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.service.TMPWPWiFiService;

/**
 * Invisible stand-in for the main screen while a Wi-Fi check runs in the background:
 * TMPWPWiFiService starts it when no main screen exists, because the fake-captive check and the
 * captive feedback need a live Activity (getInstance). It passes touches through and finishes
 * itself when the service announces the end of the check (WIFI_CHECK_FINISH).
 */
public class DummyActivity extends Activity {
    private static final String LOG_TAG = LogInformation.makeLogTag(DummyActivity.class);
    private static DummyActivity instance = null;

    /**
     * Returns null when no dummy screen is alive.
     */
    public static Activity getInstance() {
        return instance;
    }

    private final BroadcastReceiver mCheckFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "wifi check finished, close dummy activity");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        IntentFilter filter = new IntentFilter(TMPWPWiFiService.WIFI_CHECK_FINISH);
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mCheckFinishReceiver, filter, false);
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mCheckFinishReceiver);
        } catch (Exception e) {
            // Ignore when it's already unregistered.
        }
        // A newer dummy may already have replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
