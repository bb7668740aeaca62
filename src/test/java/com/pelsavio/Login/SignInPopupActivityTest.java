/*
 * Checks SignInPopupActivity, opened through AppHost with an account address and a "from_page"
 * number. The OK button sends the typed password with the account to the server and then asks for
 * a seat; the seat refusal keeps the popup open. An empty password stops at a required-field
 * message with no server call. Cancel finishes with PASSWORD_CANCEL, except when the
 * licence-change flag is set: then it finishes with RESULT_CANCELED and clears the flag.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The re-enter-password popup for a prefilled account (easy activation, licence change). */
@RunWith(RobolectricTestRunner.class)
public class SignInPopupActivityTest {
    private StubServers servers;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        host = new AppHost();
    }

    /**
     * from is sent as the "from_page" extra. The tests use 4 and 3; with 3 and the licence-change
     * flag set, the popup shows the licence-change title.
     */
    private Activity popup(int from) throws Exception {
        return host.start(new Intent(AppHost.app(), SignInPopupActivity.class)
                .putExtra(SignInPopupActivity.ACCOUNT, "ann@example.com").putExtra("from_page", from));
    }

    @Test
    public void passwordSignsThePrefilledAccountInUpToTheLicenceRefusal() throws Exception {
        servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        Activity popup = popup(4);
        assertEquals("an***@example.com", ((TextView) popup.findViewById(R.id.signin_account)).getText().toString());

        ((EditText) popup.findViewById(R.id.password_chk_edit)).setText("Secret123");
        popup.findViewById(R.id.password_chk_ok).performClick();
        host.follow();

        // requests returns each call recorded under the prefix as a map with path, body and method
        // keys. The credentials call must carry the address, and a seat sign-in call must also be
        // present.
        List<Map<String, String>> omega = servers.requests("/omega/");
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").endsWith("account.credentials")
                && r.get("body").contains("ann@example.com")));
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").contains("license.seats.sign_in")));
        // The refusal leaves the popup open for another try, its progress dialog closed.
        assertFalse(popup.isFinishing());
        // The latest dialog is the sign-in progress dialog, which must be dismissed after the
        // refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyPasswordAsksForItWithoutSigningIn() throws Exception {
        Activity popup = popup(4);
        popup.findViewById(R.id.password_chk_ok).performClick();
        host.follow();

        // The error view shows text_required and no server call is recorded, so an empty password
        // is rejected before any request.
        assertEquals(popup.getString(R.string.text_required), ((TextView) popup.findViewById(R.id.tv_error_msg)).getText().toString());
        assertTrue(servers.requests("/omega/").isEmpty());
    }

    @Test
    public void cancelReportsCancelButALicenceChangeCancelOnlyClearsTheFlag() throws Exception {
        Activity easy = popup(4);
        easy.findViewById(R.id.password_chk_cancel).performClick();
        assertTrue(easy.isFinishing());
        // Without the licence-change flag, cancel finishes with PASSWORD_CANCEL as the result
        // code.
        assertEquals(SignInPopupActivity.PASSWORD_CANCEL, shadowOf(easy).getResultCode());

        // The flag is set before the second popup is created. That popup takes the licence-change
        // path: it shows its title, cancels with RESULT_CANCELED and resets the flag to false.
        PreferenceHelper.getInstance(AppHost.app()).setLicenseChange(true);
        Activity change = popup(3);
        assertEquals(change.getString(R.string.license_change_signin_title), ((TextView) change.findViewById(R.id.alertTitle)).getText().toString());
        change.findViewById(R.id.password_chk_cancel).performClick();
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(change).getResultCode());
        assertFalse(PreferenceHelper.getInstance(AppHost.app()).getLicenseChange());
    }
}
