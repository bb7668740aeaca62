package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Permission;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

/**
 * The one-time question, on the first start of the main screen, whether the VPN should turn on by
 * itself on risky Wi-Fi (the automatic protection setting). Leaving with back keeps the setting as
 * it is.
 */
public class AutomaticVPNFirstAsk extends Activity {
    private static final String TAG = LogInformation.makeLogTag(AutomaticVPNFirstAsk.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automatic_vpn_first_ask);
        setFinishOnTouchOutside(false);

        findViewById(R.id.btn_auto_vpn_turn_on).setOnClickListener(v -> {
            Log.d(TAG, "automatic VPN: on");
            TMPWPPrefUtils.saveSettingAutoWiFiProtection(this, true);
            // Automatic protection needs to know the Wi-Fi network, as the setting in Settings does.
            if (!Permission.checkLocationServiceAndLocationPermission(this)) {
                startActivity(new Intent(this, NewPermissionTutorialActivity.class));
            }
            finish();
        });

        findViewById(R.id.btn_auto_vpn_not_now).setOnClickListener(v -> {
            Log.d(TAG, "automatic VPN: off");
            TMPWPPrefUtils.saveSettingAutoWiFiProtection(this, false);
            finish();
        });
    }
}
