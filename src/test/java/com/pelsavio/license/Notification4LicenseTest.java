/*
 * Checks the receiver for the two licence expiry alarm actions and the launcher activity that a
 * tap on the expiry notification opens. Every check looks at the single notification slot
 * Notification4LicenseLauncher.NOTIFICATION_ID. Before each test the kept purchase is cleared, and
 * the two tap tests then differ only in whether an account setup is left pending, which decides
 * whether the tap opens the purchase page or the main screen.
 */
package com.pelsavio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence expiry alarms (Notification4License) and the tap on their notification (Notification4LicenseLauncher). */
@RunWith(RobolectricTestRunner.class)
public class Notification4LicenseTest {

    /**
     * Clearing before each test also drops a purchase left behind by any other test class that ran
     * earlier in the same process.
     */
    @Before
    public void noPurchaseKept() {
        // PreferenceHelper is one per process and outlives a test's application.
        PreferenceHelper.getInstance(AppHost.app()).clearUserAccountLicense();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the intent that the notification tap carries; the extra marks the tap as coming from
     * the expired alert.
     */
    private static Intent tap() {
        Intent tap = new Intent(AppHost.app(), Notification4LicenseLauncher.class);
        tap.putExtra(Notification4LicenseLauncher.TriggerFromWhere, Notification4LicenseLauncher.TriggerFromExpiredAlert);
        return tap;
    }

    @Test
    public void theExpiryAlarmsOfADeviceWithoutFullLicencePostNothing() {
        Application app = AppHost.app();
        // Each action is sent explicitly to the receiver class, so delivery does not depend on a
        // manifest intent filter.
        for (String action : new String[]{"com.pelsavio.Notification4License", "com.pelsavio.Notification4License.Expired"}) {
            app.sendBroadcast(new Intent(action).setClass(app, Notification4License.class));
        }
        // Broadcasts are only delivered when the main looper idles, so the absence of a
        // notification is checked after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications()).getNotification(Notification4LicenseLauncher.NOTIFICATION_ID));
    }

    @Test
    public void tappingTheExpiryNotificationOpensThePurchasePageAndClearsIt() throws Exception {
        // A notification is posted by hand under the launcher's id, on channel_3 with a system
        // icon, so that the tap's clearing of it can be seen.
        notifications().notify(Notification4LicenseLauncher.NOTIFICATION_ID,
                new Notification.Builder(AppHost.app(), "channel_3").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        AppHost host = new AppHost();
        Activity top = host.start(tap());

        assertEquals(ExtendProtection.class, top.getClass());
        // The first started activity is the launcher itself, which must finish after handing over
        // to the purchase page.
        assertTrue(host.started.get(0).isFinishing());
        assertNull(shadowOf(notifications()).getNotification(Notification4LicenseLauncher.NOTIFICATION_ID));
    }

    @Test
    public void withAPurchaseAwaitingAnAccountTheTapOpensTheMainScreenInstead() throws Exception {
        // What BillingReceiver leaves after a purchase paid without an account.
        PreferenceHelper.getInstance(AppHost.app()).setupAccountCompeted(false);
        AppHost host = new AppHost();
        host.start(tap());

        // With the account setup marked as not completed, the tap goes to the main screen and the
        // purchase page never starts.
        assertTrue(host.started.stream().anyMatch(a -> a instanceof TMPWPMainActivity));
        assertTrue(host.started.stream().noneMatch(a -> a instanceof ExtendProtection));
    }
}
