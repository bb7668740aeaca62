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
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.uicomponent.AlertDialog;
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
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
    }

    /** A validated Internet connection, as the page asks for one. */
    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static List<String> dialogTexts() {
        return AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void withoutSignInThePageStopsAtTheServerDialogAndOkStartsTheDeviceSignIn() throws Exception {
        online();
        AppHost host = new AppHost();
        Activity page = host.start(new Intent(AppHost.app(), ExtendProtection.class));

        assertEquals(page.getString(R.string.start_free_trial), ((Button) page.findViewById(R.id.btn_buy)).getText().toString());
        assertTrue(dialogTexts().toString(), dialogTexts().contains(page.getString(R.string.server_unavailable_msg)));
        assertTrue("no SKU list without a sign-in", servers.requests("/omega/").stream()
                .noneMatch(r -> r.get("path").contains("license.skus")));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow();
        assertTrue(page.isFinishing());
        Map<String, String> signIn = servers.requests("/omega/").stream()
                .filter(r -> r.get("path").endsWith("account.credentials")).findFirst().get();
        assertTrue(signIn.get("body"), signIn.get("body").contains("\"application_id\":\"P_PWP\""));
    }

    @Test
    public void offlineThePageSaysSoAndOkClosesIt() throws Exception {
        Activity page = new AppHost().start(new Intent(AppHost.app(), ExtendProtection.class));

        assertTrue(dialogTexts().toString(), dialogTexts().contains(page.getString(R.string.unable_connect_internet)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(page.isFinishing());
        assertTrue("no device sign-in offline", servers.requests("/omega/").stream()
                .noneMatch(r -> r.get("path").endsWith("account.credentials")));
    }
}
