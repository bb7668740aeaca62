package com.pelsavio.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;

/**
 * Follows an in-app purchase to its license, registered at run time by the main screen (or the
 * check service while it runs):
 * - CreateLicenseByInAppSubscription.succ: the license server made the license, so no purchase is
 *   incomplete any more and the purchase kept for a later sign-in is dropped;
 * - UseFullLicenseOnSeatRequest.succ: a full license is on this device, so no purchase is
 *   incomplete;
 * - IAPUnCompleted: paid without an account (the purchase is kept until sign-in); the main screen
 *   opens and asks for an account to be set up.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BillingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "onReceive " + action);
        if ("com.pelsavio.CreateLicenseByInAppSubscription.succ".equals(action)) {
            BillingAgent.setAllIapCompleted();
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
            preferenceHelper.setOriginalJson("");
            preferenceHelper.setPurchaseTransactionID("");
        } else if ("com.pelsavio.UseFullLicenseOnSeatRequest.succ".equals(action)) {
            BillingAgent.setAllIapCompleted();
        } else if ("com.pelsavio.IAPUnCompleted".equals(action)) {
            Log.d(LOG_TAG, "is_from_iap_query: " + intent.getBooleanExtra("is_from_iap_query", false));
            PreferenceHelper.getInstance(context).setupAccountCompeted(false);
            // The main screen opens the account setup when it resumes.
            Intent main = new Intent(context, TMPWPMainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(main);
        }
    }
}
