/*
 * Builds TMPWPFirebaseMessagingService directly and hands it push intents. push puts the id and a
 * title in the notification extras, adds any extra key/value pairs and returns the intent behind
 * notification 359, or null if none was posted. Before the EULA is accepted a push shows nothing.
 * After that each known id opens its page, and an unknown id shows nothing. One test sends the
 * push as a broadcast and follows it to the started service, and another opens
 * LiteEngagementActivity from the card intent and taps its action.
 */
package com.pelsavio.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.widget.TextView;
import com.pelsavio.Login.Login;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.wifiprotection.ui.*;
import com.pelsavio.wifiprotection.us.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Push messages: each `id` posts a notification whose tap opens its page. */
@RunWith(RobolectricTestRunner.class)
public class TMPWPFirebaseMessagingServiceTest {
    private TMPWPFirebaseMessagingService service;

    @Before
    public void setUp() {
        new AppHost();
        service = Robolectric.buildService(TMPWPFirebaseMessagingService.class).create().get();
    }

    /**
     * extras is read as alternating keys and values, so its length must be even; an odd length
     * throws on extras[i + 1].
     */
    private Intent push(String id, String... extras) {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means that a null result shows this push posted nothing.
        nm.cancelAll();
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id)
                .putExtra("gcm.notification.title", "Title " + id);
        for (int i = 0; i < extras.length; i += 2) {
            msg.putExtra(extras[i], extras[i + 1]);
        }
        // The notification is read right after handleIntent, with no looper idle or wait.
        service.handleIntent(msg);
        Notification n = shadowOf(nm).getNotification(359);
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void afterTheEulaEachPushIdOpensItsPage() {
        // Before setEulaAccepted(true), even a known id posts nothing.
        assertNull(push("app_rating"));
        PreferenceHelper.getInstance(AppHost.app()).setEulaAccepted(true);
        Intent browser = push("browser_open_url", "url", "http://127.0.0.1:18080/web/news");
        assertEquals("http://127.0.0.1:18080/web/news", browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
        // No licence: the purchase page.
        assertEquals(ExtendProtection.class.getName(), push("app_purchase").getComponent().getClassName());
        Intent login = push("app_login");
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // The login page is opened with from_page 116 for this push.
        assertEquals(116, login.getIntExtra("from_page", 0));
        Intent rate = push("app_rating");
        assertEquals(RateDialogActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("auto", rate.getStringExtra("rate_extra_from"));
        assertNull(push("unknown_page"));
    }

    @Test
    public void aPushFromPlayServicesReachesTheMessagingServiceAndIsShown() throws Exception {
        PreferenceHelper.getInstance(AppHost.app()).setEulaAccepted(true);
        AppHost.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(AppHost.app().getPackageName()).putExtra("id", "app_rating"));
        Intent event = null;
        // The broadcast is delivered asynchronously, so the loop idles and polls up to 1500 times,
        // 20 ms apart, for the service intent it starts.
        for (int i = 0; i < 1500 && event == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            event = shadowOf(AppHost.app()).getNextStartedService();
            Thread.sleep(20);
        }
        // resolveService shows that the manifest maps the started intent to this service class.
        assertEquals(TMPWPFirebaseMessagingService.class.getName(),
                AppHost.app().getPackageManager().resolveService(event, 0).serviceInfo.name);
        // Starting the service with the captured intent runs the path that posts notification 359,
        // which is polled for below.
        Robolectric.buildService(TMPWPFirebaseMessagingService.class, event).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 1500 && shadowOf(nm).getNotification(359) == null; i++) {
            Thread.sleep(20);
        }
        Intent tap = shadowOf(shadowOf(nm).getNotification(359).contentIntent).getSavedIntent();
        assertEquals(RateDialogActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void liteEngagementPushOpensTheScamCardThatOpensTheApp() throws Exception {
        PreferenceHelper.getInstance(AppHost.app()).setEulaAccepted(true);
        // The extras supply the card's message ID, title, description and recommended app.
        Intent card = push("lite_engagement", "message_id", "m1", "inapp_title", "Fake parcel texts",
                "inapp_description", "Do not tap links.", "inapp_recommend_app", "VPN");
        assertEquals(LiteEngagementActivity.class.getName(), card.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(LiteEngagementActivity.class, card).setup().get();
        assertEquals("Fake parcel texts", ((TextView) shown.findViewById(R.id.tv_le_title)).getText().toString());
        // Tapping the action must start the app's main deep link and finish the card.
        shown.findViewById(R.id.btn_le_action).performClick();
        assertEquals("tmpwpelajp://page/main", shadowOf(shown).getNextStartedActivity().getDataString());
        assertTrue(shown.isFinishing());
    }
}
