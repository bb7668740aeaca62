/*
 * Reads the saved protocol string once to check the matching radio button, then saves a new string
 * on each selection change; the listener only ever writes one of three strings.
 */
package com.pelsavio.SettingPage;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

/**
 * Picks the VPN protocol: automatic (SMART), WireGuard or OpenVPN. The choice is saved at once and
 * used from the next connection on.
 */
public class ProtocolSettingActivity extends ToolbarActivity {
    private static final String TAG = "ProtocolSettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_setting);
        initToolbar(R.id.toolbar);
        setTitle(R.string.protocol_setting_title);

        RadioGroup group = findViewById(R.id.protocol_group);
        // Any stored value other than the WG or OVPN strings falls to the default branch and shows
        // the automatic option checked.
        switch (TMPWPPrefUtils.getProtocolType(this)) {
        case "VPN_CLOUD_TYPE_WG":
            group.check(R.id.protocol_wg);
            break;
        case "VPN_CLOUD_TYPE_OVPN":
            group.check(R.id.protocol_ovpn);
            break;
        default:
            group.check(R.id.protocol_smart);
            break;
        }

        // The listener is attached after the initial check, so checking the saved choice does not
        // save again; every later change saves at once.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            String type;
            if (checkedId == R.id.protocol_wg) {
                type = "VPN_CLOUD_TYPE_WG";
            } else if (checkedId == R.id.protocol_ovpn) {
                type = "VPN_CLOUD_TYPE_OVPN";
            } else {
                type = "VPN_CLOUD_TYPE_SMART";
            }
            Log.d(TAG, "protocol: " + type);
            TMPWPPrefUtils.saveProtocolType(this, type);
        });
    }
}
