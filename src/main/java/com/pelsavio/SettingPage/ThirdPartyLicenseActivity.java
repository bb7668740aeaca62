/*
 * Shows a fixed layout under a toolbar and title; it keeps no state of its own and handles no
 * input.
 */
package com.pelsavio.SettingPage;

import android.os.Bundle;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.wifiprotection.us.R;

/**
 * The open-source software the app uses, with its licenses.
 */
public class ThirdPartyLicenseActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_license);
        initToolbar(R.id.toolbar);
        setTitle(R.string.third_party_license_title);
    }
}
