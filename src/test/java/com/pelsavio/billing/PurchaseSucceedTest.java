/*
 * Tests the PurchaseSucceed page with the content providers installed. One test checks that My
 * account opens a view intent for the local account portal with this product's pid and a locale,
 * and that OK finishes the page. The other checks that a SKU with channel_id DR shows the
 * purchase-unavailable message.
 */
package com.pelsavio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page shown instead of the purchase page when the licence is renewed where it came from. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSucceedTest {

    @Test
    public void myAccountOpensTheAccountPortalOfThisProductAndOkCloses() {
        AppHost.installProviders();
        Activity page = Robolectric.buildActivity(PurchaseSucceed.class).setup().get();

        page.findViewById(R.id.btn_my_account).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String url = opened.getDataString();
        // Only the prefix is compared, which leaves the locale value open.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/web/myaccount?pid="
                + PreferenceHelper.getInstance(page).pid() + "&locale="));

        page.findViewById(R.id.btn_ok).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLicenceWithoutInAppPurchaseIsToBeRenewedWithThePartner() {
        AppHost.installProviders();
        // Stored before the page is built, so the page's setup reads this SKU.
        PreferenceHelper.getInstance(AppHost.app()).setSku("{\"channel_id\":\"DR\"}");
        Activity page = Robolectric.buildActivity(PurchaseSucceed.class).setup().get();
        assertEquals(page.getString(R.string.purchase_unavailable_message),
                ((TextView) page.findViewById(R.id.tv_purchase_message)).getText().toString());
    }
}
