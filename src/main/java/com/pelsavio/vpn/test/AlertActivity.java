/*
 * Alert screen whose title is the TYPE string from the launching intent's extras, with three
 * button handlers: reconnect only logs, while ask-later and never-ask each send a broadcast and
 * close the screen.
 */
package com.pelsavio.vpn.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.Log;

public class AlertActivity extends Activity {
    private static final String TAG = "AlertActivity";

    private TextView txtviewTitle;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle arg) {
        super.onCreate(arg);
        setContentView(R.layout.alert_layout);

        txtviewTitle = (TextView) findViewById(R.id.txtviewTitle);
        // Without extras, the title keeps whatever the layout defines.
        if (getIntent() != null
                && getIntent().getExtras() != null) {
            String type = getIntent().getExtras().getString("TYPE");
            txtviewTitle.setText(type);
        }
    }

    protected void onPasue() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Public methods taking one View match the signature android:onClick requires.
     */
    public void onReconnect(View v) {
        Log.e(TAG, "onReconnect");
    }

    public void onAskLater(View v) {
    	Log.e(TAG, "onAskLater");

        Intent intent = new Intent();
        intent.setAction("com.pelsavio.vpn.watchdog.ASK_LATER");
        // Only ask-later tags its broadcast with this app's package name; never-ask sends the
        // action alone.
        intent.putExtra("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
        sendBroadcast(intent);

        // finish runs right after sending, so the alert closes without waiting for any receiver.
        finish();
    }

    public void onNeverAsk(View v) {
        Log.e(TAG, "onNeverAsk");

        Intent intent = new Intent();
        intent.setAction("com.pelsavio.vpn.watchdog.NEVER_ASK");
        sendBroadcast(intent);

        finish();
    }
}
