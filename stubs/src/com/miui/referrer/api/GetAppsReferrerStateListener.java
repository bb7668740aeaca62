// Stand-in for com.miui.referrer.api.GetAppsReferrerStateListener (see GetAppsReferrerClient): the callbacks of a
// connection to the GetApps referrer service, which AppsFlyer implements.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
