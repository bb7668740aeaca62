/*
 * Builds LicenseExtend directly and checks that on setup it starts an activity whose data is the
 * stub web store's buy page, carrying the stored account, locale and auth key as query parameters,
 * and that the page then finishes by itself.
 */
package com.pelsavio.mainui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The buy/renew row of the purchase page: the web store's buy-now page for this account. */
@RunWith(RobolectricTestRunner.class)
public class LicenseExtendTest {

    @Test
    public void opensTheBuyNowPageOfTheAccountAndCloses() {
        // The app's content providers are installed before the activity is built directly, without
        // an AppHost launch.
        AppHost.installProviders();
        Activity page = Robolectric.buildActivity(LicenseExtend.class).setup().get();

        Intent opened = shadowOf(page).getNextStartedActivity();
        Uri url = opened.getData();
        // The query is stripped before comparing, so the base URL is checked exactly while each
        // parameter is checked on its own below.
        assertEquals("http://127.0.0.1:18080/web/buy", url.buildUpon().clearQuery().build().toString());
        PreferenceHelper prefs = PreferenceHelper.getInstance(page);
        assertEquals(prefs.account(), url.getQueryParameter("email"));
        assertEquals(prefs.locale(), url.getQueryParameter("locale"));
        assertEquals(prefs.authKey(), url.getQueryParameter("authkey"));
        assertTrue(page.isFinishing());
    }
}
