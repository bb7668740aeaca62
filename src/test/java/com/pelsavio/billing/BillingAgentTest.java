/*
 * Tests BillingAgent against the billing binder that AppHost installs. Before each test, the
 * providers and binder are installed and a main-thread handler is registered with ResponseHandler,
 * which records each message's what code in messages. Each test calls initIAP and idles until the
 * expected effect appears. It then checks which messages were sent and what BillingAgent and
 * PreferenceHelper report.
 */
package com.pelsavio.billing;

import static com.pelsavio.wifiprotection.ui.TMPWPMainActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.android.billingclient.api.BillingClient;
import com.pelsavio.host.AppHost;
import com.pelsavio.host.PlayStoreBilling;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.SharedFileControl;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Play billing client served by the registry, bound to the Play store's billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    /**
     * Filled on the main thread by the registered handler; it is emptied between checks so each
     * wait sees only new messages.
     */
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void observe() {
        AppHost.installProviders();
        ResponseHandler.registerObserver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
    }

    @Test
    public void theSupportCheckReportsBillingReadyEachTimeItIsRetried() throws Exception {
        BillingAgent.initIAP(false, true);
        idleUntil(() -> !messages.isEmpty());
        assertEquals(List.of(BillingAgent.MSG_BILLING_READY), messages);

        messages.clear();
        BillingAgent.initIAP(false, true); // the purchase page's retry button, the client already connected
        idleUntil(() -> !messages.isEmpty());
        assertEquals(List.of(BillingAgent.MSG_BILLING_READY), messages);
        // After two checks in a row, the stored error code is still the billing library's OK.
        assertEquals(BillingClient.BillingResponseCode.OK, BillingAgent.getGlobalBillingErrorCode());
    }

    @Test
    public void theStartUpCheckKeepsAPaidPurchaseWithoutAccountForTheSignInUnseen() throws Exception {
        SharedFileControl.setContext(AppHost.app());
        // The product is marked as not completed before the store reports the purchase.
        SharedFileControl.setIapCompleted("wvmoan_jp_gp_1yr", false); // as a paid purchase leaves it
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"wvmoan_jp_gp_1yr\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\"}";
        PlayStoreBilling.purchases.add(purchase); // the store holds it

        BillingAgent.initIAP(true, false);
        // The start-up check copies the purchase JSON into preferences unchanged, so its arrival
        // there marks the check as finished.
        idleUntil(() -> purchase.equals(PreferenceHelper.getInstance(AppHost.app()).getOriginalJson()));
        assertTrue(messages.toString(), messages.isEmpty());
        // The purchase is stored, yet not every purchase counts as completed, and its orderId
        // becomes the transaction id.
        assertFalse(BillingAgent.isAllIapCompleted());
        assertEquals("GPA.1", PreferenceHelper.getInstance(AppHost.app()).getPurchaseTransactionID());
    }
}
