// Stand-in for com.miui.referrer.api.GetAppsReferrerDetails (see GetAppsReferrerClient): the install referrer that a
// connected GetApps service reports, with the getters that AppsFlyer reads. This client never connects, so none exists.
package com.miui.referrer.api;

public abstract class GetAppsReferrerDetails {
    public abstract String getInstallReferrer();

    public abstract String getInstallVersion();

    public abstract long getReferrerClickTimestampSeconds();

    public abstract long getInstallBeginTimestampSeconds();

    public abstract long getReferrerClickTimestampServerSeconds();

    public abstract long getInstallBeginTimestampServerSeconds();
}
