/*
 * Builds RenewActivity twice: once with a go_to_url extra, which it must load into its in-app
 * WebView and stay open, and once without, where it must finish straight away.
 */
package com.pelsavio.pmacui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.pelsavio.host.AppHost;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The renew page of a PMAC message, the in-app web screen (CrossPromotionActivity) of its "go_to_url". */
@RunWith(RobolectricTestRunner.class)
public class RenewActivityTest {

    @Test
    public void showsTheRenewPageInsideTheAppAndClosesWithoutOne() {
        // The app's content providers are installed first, since the activities are built directly
        // with Robolectric.
        AppHost.installProviders();
        Intent renew = new Intent(AppHost.app(), RenewActivity.class).putExtra("go_to_url", "http://127.0.0.1:18080/web/renew");
        Activity page = Robolectric.buildActivity(RenewActivity.class, renew).setup().get();
        WebView web = page.findViewById(R.id.inAppWebView);
        // The WebView shadow records the last loaded URL, which must be exactly the one passed in
        // go_to_url.
        assertEquals("http://127.0.0.1:18080/web/renew", shadowOf(web).getLastLoadedUrl());
        assertTrue(!page.isFinishing());

        // The same activity built without the extra has nothing to show and closes itself.
        Activity empty = Robolectric.buildActivity(RenewActivity.class, new Intent(AppHost.app(), RenewActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }
}
