/*
 * Robolectric tests of TMPWPPermissionActivity that check when its Continue button shows and what
 * tapping a card or Continue starts or returns. Each test sets location access with allowLocation
 * and VPN consent with ShadowVpnService.setPrepareResult, then builds the page. A non-null prepare
 * result means consent is still needed, and null means it is held. When a test changes state after
 * setup, it pauses and resumes the page before checking again.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.location.LocationManager;
import android.view.View;
import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.host.AppHost;
import com.pelsavio.wifiprotection.us.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The permission page: location card to the tutorial, the VPN consent, Continue once all are granted. */
@RunWith(RobolectricTestRunner.class)
public class TMPWPPermissionActivityTest {

    @Before
    public void setUp() {
        new AppHost();
    }

    @Test
    public void missingLocationLeadsToTheTutorialAndHidesContinue() {
        // setup() takes the page through create, start and resume, so the checks see it as first
        // shown, with no location granted.
        Activity page = Robolectric.buildActivity(TMPWPPermissionActivity.class).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.btn_continue).getVisibility());
        page.findViewById(R.id.app_location_permission_layout).performClick();
        assertEquals(NewPermissionTutorialActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    private static void allowLocation() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void grantingVpnConsentWithLocationAllowedShowsContinueWhichReturnsOk() {
        allowLocation();
        Intent consent = new Intent("android.net.vpn.SETUP");
        // With a non-null result, the shadowed VpnService.prepare reports that consent is still
        // needed, so tapping the VPN card has to ask for it.
        ShadowVpnService.setPrepareResult(consent);

        ActivityController<TMPWPPermissionActivity> c = Robolectric.buildActivity(TMPWPPermissionActivity.class).setup();
        Activity page = c.get();
        assertEquals(View.GONE, page.findViewById(R.id.btn_continue).getVisibility());
        page.findViewById(R.id.vpn_permission_layout).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("android.net.vpn.SETUP", asked.intent.getAction());
        // Consent is held from here on, so prepare answers null whenever the page checks again
        // after the result.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Pause and resume follow the result, so Continue is checked after the page has resumed
        // with consent held.
        c.pause().resume();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_continue).getVisibility());

        page.findViewById(R.id.btn_continue).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The default of true means this passes only if the result carries the extra and it is
        // false.
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("need_show_permission_ask_again_main_ui", true));
    }

    @Test
    public void vpnConsentLostAfterItWasGrantedHidesContinueAgain() {
        allowLocation();
        ShadowVpnService.setPrepareResult(null);
        ActivityController<TMPWPPermissionActivity> c = Robolectric.buildActivity(TMPWPPermissionActivity.class).setup();
        // Location and consent are both held before setup, so Continue is already visible after
        // the first resume.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btn_continue).getVisibility());
        // another VPN app takes the consent
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP"));
        // After the resume the page sees prepare return an intent again and hides Continue.
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.btn_continue).getVisibility());
    }
}
