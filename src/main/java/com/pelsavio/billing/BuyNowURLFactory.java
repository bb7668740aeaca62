package com.pelsavio.billing;

import android.content.Context;
import android.net.Uri;

import com.pelsavio.wifiprotection.us.R;

/**
 * The web buy page for this device's account, put into PMAC messages as their buy and renew link.
 */
public class BuyNowURLFactory {

    public static String createBuynowURL(Context context, String email, String locale, String authKey) {
        return Uri.parse(context.getString(R.string.buy_now_url)).buildUpon()
                .appendQueryParameter("email", email)
                .appendQueryParameter("locale", locale)
                .appendQueryParameter("authkey", authKey)
                .build().toString();
    }
}
