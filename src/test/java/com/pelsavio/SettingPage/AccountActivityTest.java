/*
 * Tests AccountActivity and the AccountMgmtActivity it opens; each test starts from an empty
 * AuthState and cleared server requests. row finds a preference by key in the AndroidX preference
 * fragment held in R.id.fragment. With no account saved, the account row asks to set up and the
 * package row's buy button finishes the page and starts ExtendProtection. With an address and
 * consumer id saved, the account row leads to management, whose confirmed sign-out deletes the
 * seat on the server, clears the stored consumer id and finishes.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import net.openid.appauth.AuthState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Account information and account management (sign-out), for a device that holds no licence. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private StubServers servers;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        host = new AppHost();
        AuthStateManager.getInstance(AppHost.app()).replace(new AuthState());
    }

    private static Preference row(Activity account, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                ((FragmentActivity) account).getSupportFragmentManager().findFragmentById(R.id.fragment);
        return fragment.findPreference(key);
    }

    @Test
    public void withoutALicenceTheAccountRowAsksToSetUpAndBuyOpensThePurchasePage() throws Exception {
        Activity account = host.start(new Intent(AppHost.app(), AccountActivity.class));
        // No account is saved, so the account row is titled with setup_account.
        assertEquals(account.getString(R.string.setup_account), row(account, "account_preference").getTitle().toString());

        Preference pkg = row(account, "license_package_preference");
        // The package row is a ButtonPreference, and its button reads buy_now_l when no licence is
        // held.
        assertEquals(account.getString(R.string.buy_now_l), ((ButtonPreference) pkg).getButtonText());
        // The click listener is called directly, with no preference view being clicked.
        pkg.getOnPreferenceClickListener().onPreferenceClick(pkg);
        host.follow();
        assertTrue(account.isFinishing());
        // host.started keeps the activities AppHost has started, so the purchase page is looked
        // for there.
        assertTrue(host.started.stream().anyMatch(a -> a instanceof ExtendProtection));
    }

    @Test
    public void signOutFromAccountManagementLeavesTheSeatAndStopsAtTheRefusedTrialSeat() throws Exception {
        // A saved address and consumer id make the account row open management, whose title echoes
        // the saved address.
        PreferenceHelper.getInstance(AppHost.app()).setAccount("ann@example.com");
        PreferenceHelper.getInstance(AppHost.app()).setConsumerAccountID("CA00000001");
        Activity account = host.start(new Intent(AppHost.app(), AccountActivity.class));
        Preference accountRow = row(account, "account_preference");
        accountRow.getOnPreferenceClickListener().onPreferenceClick(accountRow);
        Activity mgmt = host.follow();
        assertEquals(AccountMgmtActivity.class, mgmt.getClass());
        assertEquals("ann@example.com", mgmt.getTitle().toString());

        // Management uses the framework preference classes, so its fragment comes from the
        // platform fragment manager rather than the AndroidX one.
        android.preference.PreferenceFragment control = (android.preference.PreferenceFragment)
                mgmt.getFragmentManager().findFragmentById(R.id.fragment);
        android.preference.Preference signOut = control.findPreference("signout_preference");
        signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
        host.follow();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // OK in the confirmation dialog is what starts the sign-out.
        confirm.findViewById(R.id.btn_ok).performClick();
        host.follow();

        List<Map<String, String>> omega = servers.requests("/omega/");
        // The seat is released with a DELETE on a path ending in license.seats.
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("method").equals("DELETE") && r.get("path").endsWith("license.seats")));
        // After sign-out the stored consumer id reads as the empty string.
        assertEquals("", PreferenceHelper.getInstance(AppHost.app()).getConsumerAccountID());
        assertTrue(mgmt.isFinishing());
    }
}
