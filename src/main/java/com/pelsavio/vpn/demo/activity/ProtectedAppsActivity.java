/*
 * Shows two app switches whose on/off state is kept in the default shared preferences and passed
 * on to AppMonitorService. On creation it loads the app icons and saved switch states, registers a
 * receiver for the result action, and then broadcasts a query; the reply overwrites both switches.
 * Each switch change saves its preference and starts the service with a command carrying a short
 * key ("google" or "bank") and the new state. The receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package com.pelsavio.vpn.demo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.Log;

public class ProtectedAppsActivity extends Activity {
    private static final String TAG = ProtectedAppsActivity.class.getSimpleName();

    private ImageView img_google_play;
    private ImageView img_cathay_bank;

    private Switch switch_google_play;
    private Switch switch_cathay_bank;

    /**
     * Registered in onCreate and unregistered in onDestroy; it handles the reply to the query
     * broadcast.
     */
    private CommandReceiver receiver;
    /**
     * Last state reported by the service reply; read only by updateCheckBoxView.
     */
    private boolean google;
    private boolean bank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.protected_apps_layout);
        findViews();

        // Dynamic register receiver
        receiver = new CommandReceiver();
        // The receiver is registered before the query is sent, so a reply that comes back at once
        // still finds a listener.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SECURE_APP_RESULT");
        // On API 33 and above a runtime receiver must declare whether it is exported; here it
        // takes no broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }


        //query
        Intent intent = new Intent();
        intent.setAction("ACTION_QUERY_SECURE_APP");
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void findViews() {
        img_google_play = findViewById(R.id.img_google_play);
        img_cathay_bank = findViewById(R.id.img_cathay_bank);
        // Each icon has its own try block, so a missing package does not keep the other icon
        // from being set.
        try {
            img_google_play.setImageDrawable(getPackageManager().getApplicationIcon("com.android.vending"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            img_cathay_bank.setImageDrawable(getPackageManager().getApplicationIcon("com.cathaybk.mymobibank.android"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        switch_google_play = findViewById(R.id.switch_google_play);
        switch_cathay_bank = findViewById(R.id.switch_cathay_bank);

        // Saved states default to false, so a switch starts off until it has been toggled once.
        // setChecked runs before the listeners are attached, so restoring the saved state neither
        // writes preferences nor starts the service.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean isProtectGooglePlay = sharedPreferences.getBoolean("IS_PROTECT_GOOGLE_PLAY_KEY", false);
        Boolean isProtectCathayBank = sharedPreferences.getBoolean("IS_PROTECT_CATHAY_BANK_KEY", false);
        switch_google_play.setChecked(isProtectGooglePlay);
        switch_cathay_bank.setChecked(isProtectCathayBank);

        switch_google_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved asynchronously with apply and then sent to the service;
                // the key passed is the same word the reply uses as its extra name.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (isChecked) {
                    editor.putBoolean("IS_PROTECT_GOOGLE_PLAY_KEY", true);
                } else {
                    editor.putBoolean("IS_PROTECT_GOOGLE_PLAY_KEY", false);
                }
                editor.apply();
                enableSecureApp("google", isChecked);
            }
        });
        switch_cathay_bank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (isChecked) {
                    editor.putBoolean("IS_PROTECT_CATHAY_BANK_KEY", true);
                } else {
                    editor.putBoolean("IS_PROTECT_CATHAY_BANK_KEY", false);
                }
                editor.apply();
                enableSecureApp("bank", isChecked);
            }
        });
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Every toggle goes through here: the explicit intent carries command 9, the package key and
     * the enable flag, and startService delivers it to the service, starting it if needed.
     */
    private void enableSecureApp(String pkgKey, boolean isEnable) {
        Intent i = new Intent(ProtectedAppsActivity.this, AppMonitorService.class);
        i.putExtra("APP_COMMAND", 9);
        i.putExtra("pkgKey", pkgKey);
        i.putExtra("enable", isEnable);
        startService(i);
    }

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive");
            // A null intent keeps both flags at their previous values; a missing extra reads as
            // false, so a reply without "bank" turns that switch off.
            if (intent != null) {
                google = intent.getBooleanExtra("google", false);
                bank = intent.getBooleanExtra("bank", false);
            }
            updateCheckBoxView();
        }
    }

    /**
     * The listeners are attached by now, and setChecked fires them whenever the state actually
     * changes, so a reply that differs from a switch also saves its preference and sends a new
     * command to the service; an equal state fires nothing.
     */
    private void updateCheckBoxView() {
        if (google) {
            switch_google_play.setChecked(true);
        } else {
            switch_google_play.setChecked(false);
        }
        if (bank) {
            switch_cathay_bank.setChecked(true);
        } else {
            switch_cathay_bank.setChecked(false);
        }
    }
}
