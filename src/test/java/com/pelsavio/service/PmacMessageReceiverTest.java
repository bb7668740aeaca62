/*
 * Feeds PMAC popup messages through the job path. deliver queues a popup on the pmac server of
 * StubServers, runs startGetPmacMessage and returns the intent saved in the notification posted
 * under PmacMessageReceiver.NOTIFICATION_ID, or null when none was posted. Each call first cancels
 * all notifications and clears the server's popups, so only the latest message can show. The tests
 * check which activity each NOTIFICATION_ACTION opens and that GOTOURL sends both feedback
 * requests. They also check that a survey URL carrying a rule is stored instead of shown.
 */
package com.pelsavio.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import com.pelsavio.Inappsurvey.InAppSurveyActivity;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.pmacui.RenewActivity;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.SharedFileControl;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PMAC messages: the popup query to the PMAC server, and the notification each action posts. */
@RunWith(RobolectricTestRunner.class)
public class PmacMessageReceiverTest {
    /**
     * Base URL of the web path on StubServers; the port must match the one the servers listen on.
     */
    private static final String WEB = "http://127.0.0.1:18080/web/";
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        new AppHost();
        SharedFileControl.setContext(AppHost.app());
    }

    private Intent deliver(String action, String url, String more) throws Exception {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        // The popup list is cleared under its own monitor because the server may be reading it
        // from another thread.
        synchronized (servers.pmac.popups) {
            servers.pmac.popups.clear();
        }
        JSONObject msg = new JSONObject(more).put("NOTIFICATION_BAR_TXT", "Offer").put("NOTIFICATION_ACTION", action)
                .put("URL", url);
        // The nanoTime suffix gives each popup a distinct ID across calls within one test.
        servers.pmac.addPopup("popup-" + System.nanoTime(), "", msg.toString());
        NetworkJobManager.getInstance(AppHost.app()).startGetPmacMessage(false, "uid-msg");
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getNotification(PmacMessageReceiver.NOTIFICATION_ID);
        // The notification's content PendingIntent is unwrapped to the intent it would start.
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void eachActionPostsItsNotification() throws Exception {
        Intent buy = deliver("INAPPBUY", "", "{}");
        assertTrue(servers.requests("/pmac/").stream().anyMatch(r -> r.get("path").endsWith("GetPopupByDevice")));
        assertEquals(ExtendProtection.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getBooleanExtra("isPMAC", false));
        Intent survey = deliver("SURVEY", WEB + "survey", "{}");
        assertEquals(InAppSurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(WEB + "survey", survey.getStringExtra("go_to_url"));
        Intent renew = deliver("RENEW", WEB + "renew", "{}");
        assertEquals(RenewActivity.class.getName(), renew.getComponent().getClassName());
        // APPUPD posts no notification, so deliver returns null.
        assertNull(deliver("APPUPD", "", "{}"));
    }

    @Test
    public void goToUrlOpensTheLinkAndReportsViewAndClick() throws Exception {
        Intent open = deliver("GOTOURL", WEB + "deal",
                "{\"FEEDBACK_URL_VIEW\":\"" + WEB + "pmac-view\",\"FEEDBACK_URL_CLICK\":\"" + WEB + "pmac-click\"}");
        assertEquals(WEB + "deal", open.getDataString());
        long sent = 0;
        // The view and click feedback arrive asynchronously, so the loop polls for up to about 30
        // seconds until both /web/pmac- requests are logged.
        for (int i = 0; i < 1500 && sent < 2; i++) {
            Thread.sleep(20);
            sent = servers.requests("/web/").stream().filter(r -> r.get("path").startsWith("/web/pmac-")).count();
        }
        assertEquals(2, sent);
    }

    @Test
    public void surveyRuleMessageStartsTheRuleInsteadOfANotification() throws Exception {
        // The URL is percent-encoded and carries #SurveyRuleID=B1#Delay=0. Such a SURVEY posts
        // nothing; the stored rule holds B1 and the decoded URL without those parts.
        assertNull(deliver("SURVEY", "http%3A%2F%2F127.0.0.1%3A18080%2Fweb%2Fsurvey#SurveyRuleID=B1#Delay=0", "{}"));
        JSONObject rule = PreferenceHelper.getInstance(AppHost.app()).getSurveyRuleDic();
        assertEquals("B1", rule.getString("kSurveyRuleID"));
        assertEquals(WEB + "survey", rule.getString("kSurveyRuleUrl"));
    }
}
