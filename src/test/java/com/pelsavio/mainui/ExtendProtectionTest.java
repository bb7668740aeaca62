/*
 * Drives the ExtendProtection purchase page through AppHost against StubServers, checking the
 * page's texts, its dialogs and the requests recorded under /omega/. setUp starts the servers,
 * empties their request log and clears the kept licence, so each test's request checks see only
 * its own traffic. online() gives the active network a validated Internet connection: the first
 * test calls it on a device with no sign-in, the second reaches the page from the main screen of a
 * signed-in trial device, and the third skips it to see the offline dialog.
 */
package com.pelsavio.mainui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.pelsavio.host.AppHost;
import com.pelsavio.host.PlayStoreBilling;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivityTest;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The purchase / free trial page, opened on a device that the licence server never signed in. */
@RunWith(RobolectricTestRunner.class)
public class ExtendProtectionTest {
    /**
     * The running stub servers, whose request log the tests search by path and body.
     */
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        // The log is emptied so that the noneMatch checks below cannot be passed or failed by
        // requests made in earlier tests.
        servers.clearRequests();
        // PreferenceHelper is one per process and outlives a test's application.
        PreferenceHelper.getInstance(AppHost.app()).clearUserAccountLicense();
    }

    /** A validated Internet connection, as the page asks for one. */
    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Both capabilities are added together; a connection that has Internet but no VALIDATED
        // capability is not what the page asks for.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are set on whatever network getActiveNetwork reports, so code that asks
        // for the active network's capabilities sees this connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static List<String> dialogTexts() {
        // Reads only the visible texts of the most recent dialog, so an earlier dialog that is
        // still open does not count.
        return AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void withoutSignInThePageStopsAtTheServerDialogAndOkStartsTheDeviceSignIn() throws Exception {
        online();
        AppHost host = new AppHost();
        Activity page = host.start(new Intent(AppHost.app(), ExtendProtection.class));

        // Without a sign-in the buy button is labelled as the free trial button.
        assertEquals(page.getString(R.string.start_free_trial), ((Button) page.findViewById(R.id.btn_buy)).getText().toString());
        assertTrue(dialogTexts().toString(), dialogTexts().contains(page.getString(R.string.server_unavailable_msg)));
        // The SKU list needs a sign-in, so no license.skus request may appear in the log.
        assertTrue("no SKU list without a sign-in", servers.requests("/omega/").stream()
                .noneMatch(r -> r.get("path").contains("license.skus")));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the activity started by the OK click come up, after which the page has finished.
        host.follow();
        assertTrue(page.isFinishing());
        // The first account.credentials request is the device sign-in, and its JSON body must name
        // the application id P_PWP.
        Map<String, String> signIn = servers.requests("/omega/").stream()
                .filter(r -> r.get("path").endsWith("account.credentials")).findFirst().get();
        assertTrue(signIn.get("body"), signIn.get("body").contains("\"application_id\":\"P_PWP\""));
    }

    @Test
    public void aTrialUserFromTheMainScreenSeesTheStoreProductsAndBuyEndsUnpaid() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance(AppHost.app());
        prefs.setEulaAccepted(true);
        prefs.setHasSeenNewTutorial();
        // The EULA, tutorial and registration flags let the main screen open straight away instead
        // of any onboarding step.
        prefs.setFinishRegister(true); // the device's trial sign-in
        // The automatic-VPN question, which the main screen opens 1 s after start, was answered
        // before; else a slow wait for the store list lets it open over this page.
        SharedFileControl.setContext(AppHost.app());
        SharedFileControl.setAskAutoVPNDialog(false);
        // Stores the licence that the main screen reads, using the helper TMPWPMainActivityTest
        // provides.
        TMPWPMainActivityTest.storeLicence("T", 14);
        online();
        AppHost host = new AppHost();
        host.launch();
        // The main activity is picked out of the started list, since other activities may have
        // started before it.
        host.started.stream().filter(a -> a instanceof TMPWPMainActivity).findFirst().get()
                .findViewById(R.id.menu_purchase).performClick();
        Activity page = host.follow();
        assertEquals(ExtendProtection.class, page.getClass());
        RecyclerView list = page.findViewById(R.id.list_sku);
        // The store list fills asynchronously, so the looper is idled until the adapter has items
        // rather than for a fixed time.
        TMPWPMainActivityTest.idleUntil(() -> list.getAdapter().getItemCount() > 0);

        page.findViewById(R.id.btn_more_subs).performClick();
        // The "more subscriptions" button shows the full list, which still holds only these four
        // products.
        assertEquals(4, list.getAdapter().getItemCount()); // the renewals are for full licences only
        String details = ((TextView) page.findViewById(R.id.tv_subscription_details_text2)).getText().toString();
        for (String id : new String[]{"wvmoan_jp_gp_armonthly", "wvmoan_jp_gp_aryearly", "wvmoan_jp_gp_1yr", "wvmoan_jp_gp_2yr"}) {
            // Each product's details show its id on two lines followed by the price 1200, as the
            // stub store reports them.
            assertTrue(details, details.contains(id + "\n" + id + "\n1200"));
        }
        assertTrue(page.findViewById(R.id.tv_open_eula).isShown() && page.findViewById(R.id.tv_open_privacy).isShown());

        // The purchase sheet ends without payment, so the page stays on top with its list shown,
        // no full licence is granted and no license.licenses request is made.
        page.findViewById(R.id.btn_buy).performClick();
        host.follow();
        assertTrue(host.started.stream().anyMatch(a -> a instanceof PlayStoreBilling.PurchaseSheet));
        assertEquals(page, host.top());
        assertTrue(list.isShown());
        assertTrue(!LicenseManager.isUnexpiredFullLicense(page));
        assertTrue(servers.requests("/omega/").stream().noneMatch(r -> r.get("path").contains("license.licenses")));
    }

    @Test
    public void offlineThePageSaysSoAndOkClosesIt() throws Exception {
        // online() is not called here, so the page sees no validated Internet connection.
        Activity page = new AppHost().start(new Intent(AppHost.app(), ExtendProtection.class));

        assertTrue(dialogTexts().toString(), dialogTexts().contains(page.getString(R.string.unable_connect_internet)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(page.isFinishing());
        // OK only closes the page; offline it must not try the device sign-in.
        assertTrue("no device sign-in offline", servers.requests("/omega/").stream()
                .noneMatch(r -> r.get("path").endsWith("account.credentials")));
    }
}
