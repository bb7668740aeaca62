/*
 * Checks what LicenseManager and NetworkJobManager report for an app that holds no licence, and
 * how createLicense keeps a purchase made without sign-in and announces it by broadcast. Both
 * tests read and write the process-wide PreferenceHelper, so the cleanup after each one removes
 * any kept purchase before the next test runs, whatever order JUnit picks.
 */
package com.pelsavio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.SharedFileControl;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence rules that every gate reads, on a device that holds no licence (the server refuses all). */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    /**
     * Runs after every test, so the purchase that the second test keeps cannot turn the first
     * test's readings into something other than an expired trial.
     */
    @After
    public void dropTheKeptPurchase() {
        // PreferenceHelper is one per process and outlives a test's application.
        PreferenceHelper.getInstance(AppHost.app()).clearUserAccountLicense();
    }

    @Test
    public void withNoLicenceEveryReadingIsAnExpiredTrial() {
        Application app = AppHost.app();
        NetworkJobManager jobs = NetworkJobManager.getInstance(app);
        // Both isExpired variants are checked, the single-argument one and the offline store one,
        // because a gate may read either.
        assertTrue(LicenseManager.isExpired(app));
        assertTrue("the offline store variant keeps it expired too", LicenseManager.isExpired(app, true));
        assertTrue(jobs.isTrial());
        assertFalse(LicenseManager.isFullLicense(jobs));
        assertFalse(LicenseManager.isUnexpiredFullLicense(app));
        assertFalse(jobs.isLogin());
        // Even with no licence the expiry date comes back as a Date with time 0 rather than null,
        // so callers can read it without a null check.
        assertEquals(0L, LicenseManager.getExpireDate(app, jobs).getTime());
    }

    @Test
    public void aPaidPurchaseWithoutSignInIsKeptAndAnnouncedOnceAsAQueryResult() {
        Application app = AppHost.app();
        List<Intent> announced = new ArrayList<>();
        // The filter needs both the action and the app's package as a category, so only broadcasts
        // carrying that category land in the list, and the receiver is registered as not exported.
        IntentFilter filter = new IntentFilter("com.pelsavio.IAPUnCompleted");
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // What BillingAgent does with a paid purchase found by its start-up query.
        SharedFileControl.setIsIapQueryResult(true);
        // The flag is set once before two calls; the assertions below show only the first
        // announcement carries is_from_iap_query, so the first createLicense uses the flag up.
        assertEquals("", LicenseManager.createLicense(app, "{\"orderId\":\"GPA.1\"}", "GPA.1"));
        assertEquals("", LicenseManager.createLicense(app, "{\"orderId\":\"GPA.2\"}", "GPA.2"));
        // The broadcasts are queued on the main looper; idling it delivers both to the receiver
        // before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        // The second purchase overwrites the first, so only GPA.2's JSON and transaction ID remain
        // kept.
        assertEquals("{\"orderId\":\"GPA.2\"}", prefs.getOriginalJson());
        assertEquals("GPA.2", prefs.getPurchaseTransactionID());
        assertEquals(2, announced.size());
        assertTrue(announced.get(0).getBooleanExtra("is_from_iap_query", false));
        assertFalse(announced.get(1).hasExtra("is_from_iap_query"));
        assertFalse("a kept purchase is no licence", LicenseManager.isUnexpiredFullLicense(app));
    }
}
