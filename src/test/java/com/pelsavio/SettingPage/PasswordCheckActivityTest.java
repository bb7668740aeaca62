/*
 * Runs PasswordCheckActivity against an account created on the server and saved as signed in
 * through NetworkJobManager. check opens the activity with UNINSTALL_Extra set to 3, types a
 * password, taps OK and lets AppHost follow before the assertions. A right password records a
 * password_check call and a DELETE of the seat, and the activity finishes with PASSWORD_RIGHT. A
 * wrong one shows incorrect_password, makes no licence call and leaves the screen open.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The password check before signing the device out of its seat (unlink). */
@RunWith(RobolectricTestRunner.class)
public class PasswordCheckActivityTest {
    private StubServers servers;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        host = new AppHost();
        servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        // the account signed in earlier
        NetworkJobManager.getInstance(AppHost.app()).setAccount("ann@example.com");
    }

    private Activity check(String password) throws Exception {
        // Both tests open the screen with the same extra, so only the typed password differs
        // between them.
        Activity check = host.start(new Intent(AppHost.app(), PasswordCheckActivity.class)
                .putExtra(PasswordCheckActivity.UNINSTALL_Extra, 3));
        ((EditText) check.findViewById(R.id.password_chk_edit)).setText(password);
        check.findViewById(R.id.password_chk_ok).performClick();
        host.follow();
        return check;
    }

    @Test
    public void rightPasswordSignsTheDeviceOutOfItsSeat() throws Exception {
        Activity check = check("Secret123");

        List<Map<String, String>> omega = servers.requests("/omega/");
        // Both the password_check call and the seat DELETE must be recorded.
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").endsWith("account.password_check")));
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("method").equals("DELETE")
                && r.get("path").endsWith("license.seats")));
        assertTrue(check.isFinishing());
        assertEquals(PasswordCheckActivity.PASSWORD_RIGHT, shadowOf(check).getResultCode());
    }

    @Test
    public void wrongPasswordSaysSoAndKeepsTheSeat() throws Exception {
        Activity check = check("Wrong999");

        assertEquals(check.getString(R.string.incorrect_password), ((TextView) check.findViewById(R.id.tv_error_msg)).getText().toString());
        // No path containing license. may appear, so a wrong password leaves the seat alone.
        assertFalse(servers.requests("/omega/").stream().anyMatch(r -> r.get("path").contains("license.")));
        assertFalse(check.isFinishing());
    }
}
