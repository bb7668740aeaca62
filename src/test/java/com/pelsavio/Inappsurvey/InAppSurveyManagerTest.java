/*
 * Robolectric tests of the in-app survey flow. They cover the PMAC rule messages that decide
 * whether the survey popup is needed, expiry of an unanswered survey, the reminder alarm and its
 * notification, and the three buttons of the survey dialog. Helpers set a survey type's timer a
 * number of days from now and read it back in whole days. Each test can so make a survey due or
 * overdue, then check how far a button press or expiry pushes the next one.
 */
package com.pelsavio.Inappsurvey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.webkit.WebView;
import com.pelsavio.Inappsurvey.InAppSurveyManager.SurveyFrom;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PmacMessageReceiver.PmacMessage;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.ui.*;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;
import java.util.Date;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/**
 * In-app surveys: which PMAC rule makes a survey due, expiry, the
 * reminder, and the prompt (take it to the survey page and its end, skip, later).
 */
@RunWith(RobolectricTestRunner.class)
public class InAppSurveyManagerTest {
    private static final long DAY = 86400000L;
    private Context app;

    @Before
    public void setUp() {
        // AppHost is built before AppHost.app() is read, and that context is given to
        // SharedFileControl for the code under test.
        new AppHost();
        SharedFileControl.setContext(app = AppHost.app());
    }

    private void rule(String id) {
        // The URL is percent-encoded as a PMAC message carries it; only the rule id changes
        // between calls, with Delay, Duration and Time fixed.
        InAppSurveyManager.goInappSurveyManager(app, PmacMessage.parseJson("{\"URL\":\"http%3A%2F%2F127.0.0.1"
                + "%3A18080%2Fweb%2Fsurvey#SurveyRuleID=" + id + "#Delay=1#Duration=0#Time=1\"}"));
    }

    private static void due(SurveyFrom from, double days) {
        // A negative value puts the timer in the past, e.g. -1 makes the survey overdue by a day.
        InAppSurveyManager.setTimer(from, new Date(System.currentTimeMillis() + (long) (days * DAY)));
    }

    private static long daysLeft(SurveyFrom from) {
        // Rounding to whole days absorbs the milliseconds the test itself takes, so a timer set 90
        // days ahead still reads 90.
        return Math.round((InAppSurveyManager.getTimer(from).getTime() - System.currentTimeMillis()) / (double) DAY);
    }

    @Test
    public void trialRuleMakesThePmacSurveyDueButTheFullLicenceRuleWaits() throws Exception {
        rule("B1");
        assertFalse(PreferenceHelper.getInstance(app).getSurveyRuleDic().getBoolean("kSurveyRulePopupNeedShow"));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        rule("B5");
        assertTrue(PreferenceHelper.getInstance(app).getSurveyRuleDic().getBoolean("kSurveyRulePopupNeedShow"));
        // Waits a few milliseconds so the clock has moved on from when rule B5 was applied before
        // the due check runs.
        Thread.sleep(5);
        InAppSurveyManager.updateSurveyFrom();
        assertEquals(SurveyFrom.SurveyTypePMAC, InAppSurveyManager.getCurrentSurveyType());
    }

    @Test
    public void aPmacSurveyUnansweredForTwoWeeksComesBackInAYear() {
        TMPWPPrefUtils.saveSurveyNeedDoLater(app, true);
        // Fifteen days overdue is past the two weeks after which an unanswered PMAC survey
        // expires.
        due(SurveyFrom.SurveyTypePMAC, -15);
        InAppSurveyManager.checkExpire();
        assertFalse(TMPWPPrefUtils.getSurveyNeedDoLater(app));
        assertEquals(360, daysLeft(SurveyFrom.SurveyTypePMAC));
    }

    @Test
    public void theReminderAlarmPostsTheSurveyNotification() {
        long at = System.currentTimeMillis() + DAY;
        SurveyNotificationPublisher.setInappSurveyNotification(app, at);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // The intent saved in the alarm's PendingIntent is delivered by hand, as the system would
        // do when the alarm fires.
        new SurveyNotificationPublisher().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(358);
        assertEquals(TMPWPMainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static Activity prompt(AppHost host) throws Exception {
        // Makes the PMAC survey a day overdue so updateSurveyFrom selects it before the dialog
        // opens as an automatic prompt.
        due(SurveyFrom.SurveyTypePMAC, -1);
        InAppSurveyManager.updateSurveyFrom();
        return host.start(new Intent(AppHost.app(), InAppSurveyDialogActivity.class)
                .putExtra("rate_extra_from", "auto").putExtra("go_to_url", "http://127.0.0.1:18080/web/survey"));
    }

    @Test
    public void takingTheSurveyOpensItAndItsEndPushesTheNextOneBack() throws Exception {
        AppHost host = new AppHost();
        prompt(host).findViewById(R.id.survey_1).performClick();
        WebView web = host.follow().findViewById(R.id.inAppWebView);
        ShadowWebView page = shadowOf(web);
        // JP build, data sharing off, no account.
        assertEquals("http://127.0.0.1:18080/web/survey?id=NotAllowCollect-Trail", page.getLastLoadedUrl());
        assertTrue(TMPWPPrefUtils.getSurveyNeedDoLater(app));
        // Loading a page whose URL ends in #end marks the survey done: the do-later flag clears
        // and the next PMAC survey moves 90 days off.
        page.getWebViewClient().onPageFinished(web, "http://127.0.0.1:18080/web/survey/thanks#end");
        assertFalse(TMPWPPrefUtils.getSurveyNeedDoLater(app));
        assertEquals(90, daysLeft(SurveyFrom.SurveyTypePMAC));
    }

    @Test
    public void skipPushesThePmacSurveyThreeMonthsAndMaybeLaterKeepsIt() throws Exception {
        AppHost host = new AppHost();
        prompt(host).findViewById(R.id.survey_2).performClick();
        assertFalse(TMPWPPrefUtils.getSurveyNeedDoLater(app));
        assertEquals(90, daysLeft(SurveyFrom.SurveyTypePMAC));
        // The survey is made overdue again for a second prompt, because skip pushed it three
        // months off.
        Activity again = prompt(host);
        again.findViewById(R.id.survey_3).performClick();
        assertTrue(again.isFinishing());
        assertTrue(TMPWPPrefUtils.getSurveyNeedDoLater(app));
    }

    @Test
    public void aStoredRuleIsCheckedAgainWhileNoSurveyIsDue() throws Exception {
        // A stored B5 rule that has not yet marked the popup as needed.
        PreferenceHelper.getInstance(app).setSurveyRuleDic(new JSONObject().put("kSurveyRuleID", "B5")
                .put("kSurveyRulePopupAlready", false).put("kSurveyRulePopupNeedShow", false));
        InAppSurveyManager.updateSurveyFrom();
        assertEquals(SurveyFrom.SurveyTypeNone, InAppSurveyManager.getCurrentSurveyType());
        // Rule init checks the stored rule again without any new PMAC message, and B5 now needs
        // the popup.
        InAppSurveyManager.doInAppSurveyRuleInit(app);
        assertTrue(PreferenceHelper.getInstance(app).getSurveyRuleDic().getBoolean("kSurveyRulePopupNeedShow"));
    }
}
