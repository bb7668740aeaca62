package com.pelsavio.mainui;

import android.app.Activity;
import android.os.Bundle;

import com.pelsavio.billing.BuyNowURLFactory;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;

/**
 * Renew/extend page for a signed-in user (ExtendProtection's buy/renew row): opens the web store's
 * buy-now page for the account in the browser and closes itself.
 */
public class LicenseExtend extends Activity {
    private static final String LOG_TAG = LogInformation.makeLogTag(LicenseExtend.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(getApplicationContext());
        String url = BuyNowURLFactory.createBuynowURL(getApplicationContext(),
                prefHelper.account(), prefHelper.locale(), prefHelper.authKey());
        Log.d(LOG_TAG, "open buy now page");
        Utils.openURL(this, url);
        finish();
    }
}
