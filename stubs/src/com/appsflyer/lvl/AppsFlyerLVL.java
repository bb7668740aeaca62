// Stand-in for com.appsflyer.lvl.AppsFlyerLVL, the optional licence-verification library of the AppsFlyer SDK
// (not served by the registry; af-android-sdk 6.13.0 calls checkLicense with a resultListener). A licence check,
// not rebuilt: it always answers refused, through onLvlFailure.
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("licence check refused"));
    }
}
