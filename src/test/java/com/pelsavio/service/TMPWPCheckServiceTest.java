/*
 * Starts TMPWPCheckService with Robolectric and checks the billing broadcasts it handles while
 * running. The first test creates a licence from a purchase through LicenseManager. It expects the
 * main activity to open with the transaction ID kept and account setup not done. After destroy, a
 * second purchase must start nothing, and isServiceRunning must follow both states. The second
 * test sets up an unfinished in-app purchase and sends the CreateLicenseByInAppSubscription
 * success broadcast; it expects the purchase marked complete and the kept JSON and transaction ID
 * emptied.
 */
package com.pelsavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import com.pelsavio.billing.BillingAgent;
import com.pelsavio.host.AppHost;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The foreground service that takes the billing broadcasts while it runs (BillingReceiver). */
@RunWith(RobolectricTestRunner.class)
public class TMPWPCheckServiceTest {

    /**
     * startCommand(0, 1) passes flags 0 and start ID 1, as a first start would.
     */
    private static ServiceController<TMPWPCheckService> startService() {
        AppHost.installProviders();
        return Robolectric.buildService(TMPWPCheckService.class).create().startCommand(0, 1);
    }

    @After
    public void dropTheKeptPurchase() {
        // PreferenceHelper is one per process and outlives a test's application.
        PreferenceHelper.getInstance(AppHost.app()).clearUserAccountLicense();
    }

    @Test
    public void aPurchasePaidWithoutAccountOpensTheMainScreenToSetOneUp() {
        Application app = AppHost.app();
        ServiceController<TMPWPCheckService> service = startService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The service runs in the foreground, and its notification must be on the service_channel
        // channel.
        assertEquals("service_channel", shown.getChannelId());
        assertTrue(TMPWPCheckService.isServiceRunning());

        // The test's own paid purchase, handed on as BillingAgent hands it on.
        LicenseManager.createLicense(app, "{\"orderId\":\"GPA.7\"}", "GPA.7");
        // Idling delivers the broadcast so the service's receiver can start the next activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TMPWPMainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferenceHelper.getInstance(app).isSetupAccountCompleted());
        assertEquals("GPA.7", PreferenceHelper.getInstance(app).getPurchaseTransactionID());

        service.destroy();
        assertFalse(TMPWPCheckService.isServiceRunning());
        LicenseManager.createLicense(app, "{\"orderId\":\"GPA.8\"}", "GPA.8");
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy the receiver is no longer registered, so the second purchase starts no
        // activity.
        assertNull("a stopped service takes no broadcast", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theLicenceMadeFromAPurchaseCompletesItAndDropsTheKeptPurchase() {
        Application app = AppHost.app();
        startService();
        // Passing false records the SKU as paid but not yet licensed, the state that
        // isAllIapCompleted checks later.
        SharedFileControl.setIapCompleted("wvmoan_jp_gp_1yr", false); // paid, licence not made yet
        PreferenceHelper.getInstance(app).setOriginalJson("{\"orderId\":\"GPA.9\"}");
        PreferenceHelper.getInstance(app).setPurchaseTransactionID("GPA.9");

        // As the CreateLicenseByInAppSubscription job announces its success.
        Intent succ = new Intent("com.pelsavio.CreateLicenseByInAppSubscription.succ").addCategory(app.getPackageName());
        // The package-name category and setPackage address the broadcast the same way job
        // broadcasts are addressed.
        succ.setPackage(app.getPackageName());
        app.sendBroadcast(succ);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(BillingAgent.isAllIapCompleted());
        assertEquals("", PreferenceHelper.getInstance(app).getOriginalJson());
        assertEquals("", PreferenceHelper.getInstance(app).getPurchaseTransactionID());
    }
}
