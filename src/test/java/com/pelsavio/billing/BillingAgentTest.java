package com.pelsavio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.pelsavio.host.AppHost;
import com.pelsavio.util.SharedFileControl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Play billing client served by the registry, on a device without the Play store: nothing is ever paid. */
@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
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

    private void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theSupportCheckReportsBillingUnsupportedEachTimeItIsRetried() throws Exception {
        BillingAgent.initIAP(false, true);
        settle();
        assertTrue(messages.toString(), messages.contains(BillingAgent.MSG_BILLING_UNSUPPORTED));
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingAgent.getGlobalBillingErrorCode());

        messages.clear();
        BillingAgent.initIAP(false, true); // the purchase page's retry button
        settle();
        assertTrue(messages.toString(), messages.contains(BillingAgent.MSG_BILLING_UNSUPPORTED));
        assertFalse(messages.contains(BillingAgent.MSG_BILLING_READY));

        List<BillingResult> results = new ArrayList<>();
        BillingAgent.queryProductDetails(Collections.singletonList("wvmoan_jp_gp_1yr"), true,
                (result, details) -> {
                    results.add(result);
                    assertTrue(details.isEmpty());
                });
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, results.get(0).getResponseCode());
    }

    @Test
    public void theStartUpCheckOfAnIncompletePurchaseStaysUnseenAndKeepsItIncomplete() throws Exception {
        SharedFileControl.setContext(AppHost.app());
        SharedFileControl.setIapCompleted("wvmoan_jp_gp_1yr", false); // as a paid purchase leaves it
        assertFalse(BillingAgent.isAllIapCompleted());

        BillingAgent.initIAP(true, false);
        settle();
        assertTrue(messages.toString(), messages.isEmpty());
        assertFalse(BillingAgent.isAllIapCompleted());
    }
}
