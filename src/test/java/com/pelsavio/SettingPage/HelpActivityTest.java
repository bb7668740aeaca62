/*
 * Checks which page HelpActivity loads in its WebView, and checks the About page. Online help
 * loads a server URL carrying a target, a version and the stored pid and vid. A WebView error, or
 * no active network at start, makes it load the bundled offline asset instead. About shows the
 * version text, opens the EULA with the stored pid, and starts ThirdPartyLicenseActivity, whose
 * texts include Apache License 2.0.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The support pages: Help (online help in the app's WebView, the offline page without a network
 * or on error) and About (version, EULA link, third-party licences).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Asset URL of the offline help page, expected by both fallback tests.
     */
    private static final String OFFLINE = "file:///android_asset/TMMS_Help.htm";

    /**
     * ShadowWebView records the last loaded URL and the WebViewClient that the activity installed.
     */
    private static ShadowWebView web(Activity help) {
        return shadowOf((WebView) help.findViewById(R.id.inAppWebView));
    }

    @Test
    public void onlineHelpLoadsAndFallsBackToTheOfflinePageOnError() throws Exception {
        Activity help = new AppHost().start(new Intent(AppHost.app(), HelpActivity.class));
        String url = web(help).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/web/help?target=OLH&ver=60&pid="));
        assertTrue(url, url.contains("vid=" + PreferenceHelper.getInstance(help).vid()));

        WebView view = help.findViewById(R.id.inAppWebView);
        // The activity's own client is called with an error for the loaded URL, and it must
        // respond by loading the offline page.
        web(help).getWebViewClient().onReceivedError(view, -2, "host lookup", url);
        assertEquals(OFFLINE, web(help).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkTheOfflineHelpShows() throws Exception {
        // A null active network info makes the device look offline before the activity starts.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity help = new AppHost().start(new Intent(AppHost.app(), HelpActivity.class));
        assertEquals(OFFLINE, web(help).getLastLoadedUrl());
        // A first byte above 0 shows the asset is bundled and has content.
        assertTrue(help.getAssets().open("TMMS_Help.htm").read() > 0);
    }

    @Test
    public void aboutShowsTheReleaseVersionAndOpensEulaAndLicences() throws Exception {
        AppHost host = new AppHost();
        Activity about = host.start(new Intent(AppHost.app(), AboutPageActivity.class));
        assertEquals("Version 6.0.1419", ((TextView) about.findViewById(R.id.tv_product_version)).getText().toString());
        about.findViewById(R.id.tv_open_eula).performClick();
        // The EULA opens through an activity started on the application, and its data URI must
        // begin with the stored pid.
        String eula = shadowOf(AppHost.app()).getNextStartedActivity().getDataString();
        assertTrue(eula, eula.startsWith("http://127.0.0.1:18080/web/eula?pid=" + PreferenceHelper.getInstance(about).pid()));
        about.findViewById(R.id.tv_open_ssl).performClick();
        Activity licences = host.follow();
        assertEquals(ThirdPartyLicenseActivity.class, licences.getClass());
        assertTrue(AppHost.visibleTexts(licences.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains("Apache License 2.0")));
    }
}
