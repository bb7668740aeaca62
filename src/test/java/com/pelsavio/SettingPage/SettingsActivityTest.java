/*
 * Drives SettingsActivity through its preference rows. open creates the screen on first use
 * through AppHost and finds a row by key, and tap clicks the row and returns what AppHost follows
 * to. location grants the three location permissions and switches the GPS and network providers on
 * or off. The tests check that switches are stored in TMPWPPrefUtils and SharedFileControl, that
 * rows open their pages, that the risky-Wi-Fi notification row depends on location, and that a
 * chosen protocol is stored and shown.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.LocationManager;
import android.widget.RadioGroup;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.*;
import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.SettingPage.tunneling.ExcludedAppsActivity;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.*;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.ui.*;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** The Settings screen: each switch and entry as a person taps it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private StubServers servers;
    private AppHost host;
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        host = new AppHost();
    }

    private Preference open(String key) throws Exception {
        // settings is created only when still null, so tests that assign it from an
        // ActivityController keep their own instance.
        if (settings == null) {
            settings = host.start(new Intent(AppHost.app(), SettingsActivity.class));
        }
        return ((PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.fragment)).findPreference(key);
    }

    private Activity tap(String key) throws Exception {
        open(key).performClick();
        // tap returns whatever follow yields, and tests compare its class with the page they
        // expect.
        return host.follow();
    }

    private static void location(boolean on) {
        // Permissions are always granted here and only the providers change, so the tests cover
        // location being switched off rather than being denied.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void automaticProtectionWithoutLocationOpensThePermissionTutorial() throws Exception {
        location(false);
        // With providers off, the auto-protection switch opens the tutorial instead of turning on,
        // and the notification row stays disabled.
        assertEquals(NewPermissionTutorialActivity.class, tap("wifi_auto_protection_preference").getClass());
        assertFalse(TMPWPPrefUtils.getSettingsAutoWiFiProtection(settings));
        assertFalse(open("notification_preference").isEnabled());
        assertFalse("ad blocking is hidden on the JP build", open("ad_block").isVisible());
    }

    @Test
    public void theRiskyWifiNotificationIsEnabledAgainOnceLocationIsOn() throws Exception {
        location(false);
        // The screen is built through an ActivityController so it can be driven through the
        // lifecycle after location changes.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = screen.get();
        assertFalse(open("notification_preference").isEnabled());
        location(true);
        // This lifecycle round trip re-enables the row once location is on; the screen is not
        // recreated.
        screen.pause().stop().restart().start().resume();
        assertTrue(open("notification_preference").isEnabled());
    }

    @Test
    public void automaticProtectionAndRiskyWifiNotificationAreSavedWithLocation() throws Exception {
        location(true);
        tap("wifi_auto_protection_preference");
        assertTrue(TMPWPPrefUtils.getSettingsAutoWiFiProtection(settings));
        // A single tap stores false, so the notification switch was on beforehand.
        tap("notification_preference");
        assertFalse(TMPWPPrefUtils.getSettingPrivateWifiNotification(settings));
    }

    @Test
    public void helpImproveAndNotificationSwitchesAreKept() throws Exception {
        tap("help_improve_tmms_preference");
        assertTrue(SharedFileControl.getHelpImproveTMPWP());
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under id 34952 so the test can observe the survey switch
        // cancelling it.
        nm.notify(34952, new Notification());
        tap("gdpr_notify_survey_preference");
        // Tapping the survey switch clears its flag and removes that notification.
        assertFalse(SharedFileControl.iskGDPRNotifySurveyNeedShow());
        assertNull(shadowOf(nm).getNotification(34952));
        tap("gdpr_notify_expire_preference");
        assertFalse(SharedFileControl.isGDPRNotifyExpireNeedShow());
    }

    @Test
    public void sendDebugLogUploadsTheLogUnderTheShownReportId() throws Exception {
        // The feedback count before the tap marks the index where this test's upload will land.
        int before = servers.telemetry.feedbacks.size();
        tap("send_log_preference");
        // The upload is not done when tap returns. The loop polls every 20 ms for up to 500
        // rounds, about 10 seconds, until a new feedback appears.
        for (int i = 0; i < 500 && servers.telemetry.feedbacks.size() == before; i++) {
            Thread.sleep(20);
        }
        TelemetryServer.Feedback sent = servers.telemetry.feedbacks.get(before);
        String uid = PreferenceHelper.getInstance(settings).uid();
        assertEquals("Manual", sent.fields.get("type"));
        assertEquals(uid, sent.fields.get("uid"));
        // The summary shows the first 8 characters of uid as the report id.
        assertTrue(open("send_log_preference").getSummary().toString().contains(uid.substring(0, 8)));
    }

    @Test
    public void entriesOpenTheirPages() throws Exception {
        assertEquals(RateDialogActivity.class, tap("rate_preference").getClass());
        assertEquals(HelpActivity.class, tap("help_center_preference").getClass());
        assertEquals(ExcludedAppsActivity.class, tap("tunneling_preference").getClass());
        assertTrue("en_US is a promotion locale", open("promotion_preference").isVisible());
        tap("promotion_preference");
        // The promotion page is read from the last activity AppHost started. It must target
        // CrossPromotionActivity with the promotion_url string as go_to_url.
        Intent promo = host.started.get(host.started.size() - 1).getIntent();
        assertEquals(CrossPromotionActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals(settings.getString(R.string.promotion_url), promo.getStringExtra("go_to_url"));
    }

    @Test
    public void protocolChosenOnItsScreenIsSavedAndShown() throws Exception {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The directly built screen is stored in settings and added to host.started, so open and
        // tap work on this instance.
        host.started.add(settings = screen.get());
        Activity protocol = tap("protocol_preference");
        RadioGroup group = protocol.findViewById(R.id.protocol_group);
        // The smart protocol is the checked default.
        assertEquals(R.id.protocol_smart, group.getCheckedRadioButtonId());
        protocol.findViewById(R.id.protocol_wg).performClick();
        assertEquals("VPN_CLOUD_TYPE_WG", TMPWPPrefUtils.getProtocolType(settings));
        protocol.finish();
        // After the protocol screen finishes, the lifecycle round trip makes the row's summary
        // show protocol_wg, and a freshly built protocol screen has that button checked.
        screen.pause().stop().restart().start().resume();
        assertEquals(settings.getString(R.string.protocol_wg), open("protocol_preference").getSummary().toString());
        group = Robolectric.setupActivity(ProtocolSettingActivity.class).findViewById(R.id.protocol_group);
        assertEquals(R.id.protocol_wg, group.getCheckedRadioButtonId());
    }
}
