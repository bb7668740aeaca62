/*
 * Fills the shared block layout with a title and a body that names the restricted country, taken
 * from the optional ExtraInfo bundle, then hides the page's link and action button and turns off
 * the up arrow so the screen leads nowhere.
 */
package com.pelsavio.mainui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.us.R;

/**
 * Block screen for a restricted region, started by EulaAgreementActivity with the extra
 * "ExtraInfo" (Bundle: deviceCountry, simCountry, blockCountry). It uses the block page layout of
 * VersionControlBlockActivity and offers no way on.
 */
public class RestrictRegionActivity extends CustomActionBar {
    private static final String LOG_TAG = LogInformation.makeLogTag(RestrictRegionActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_page);
        textviewTitle.setText(getString(R.string.app_name));
        // With the up arrow turned off, the action bar gives no route back either.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Bundle extraInfo = getIntent().getBundleExtra("ExtraInfo");
        // Defaults to empty so the body still formats when the bundle is missing; with no bundle
        // the text just shows an empty country.
        String blockCountry = "";
        if (extraInfo != null) {
            // This is for logging only, and a missing key prints as null here.
            Log.d(LOG_TAG, "device country: " + extraInfo.getString("deviceCountry")
                    + ", sim country: " + extraInfo.getString("simCountry")
                    + ", block country: " + extraInfo.getString("blockCountry"));
            // The empty default keeps toUpperCase below from failing when the bundle lacks
            // blockCountry.
            blockCountry = extraInfo.getString("blockCountry", "");
        }

        ((TextView) findViewById(R.id.block_title)).setText(getString(R.string.restrict_region_title, getString(R.string.app_name)));
        ((TextView) findViewById(R.id.block_body)).setText(getString(R.string.restrict_region_body, blockCountry.toUpperCase()));
        // Both controls are hidden, so the only text left is the title and body.
        findViewById(R.id.block_link).setVisibility(View.GONE);
        findViewById(R.id.actionBtn).setVisibility(View.GONE);
    }
}
