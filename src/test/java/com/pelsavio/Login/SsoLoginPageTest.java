/*
 * Exercises SsoLoginPage with one account in the saved credential list. setUp clears recorded
 * requests, installs a browser and empties the AuthState. It then creates the account on the
 * server and writes a one-entry credential list whose consumer_account_id is that account's id, so
 * a seat request can be matched to the row. Tapping the row asks for a seat for that id, and OK on
 * the refusal dialog finishes the page. The sign-in-another button starts the issuer's sign-in
 * page instead.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.OmegaServer;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import net.openid.appauth.AuthState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account picker for accounts already signed in on this device (SSO credential list). */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginPageTest {
    private StubServers servers;
    private AppHost host;
    private OmegaServer.Account ann;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        host = new AppHost();
        LoginOIDCActivityTest.installBrowser();
        AuthStateManager.getInstance(AppHost.app()).replace(new AuthState());
        ann = servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        // The credential list as the main screen keeps it from GetCredentialByClienToken.
        SharedFileControl.setCredentiaList("[{\"credential_id\":\"c1\",\"consumer_account_id\":\"" + ann.consumerAccountId
                + "\",\"application_id\":\"P_PWP\",\"account_info\":{\"email\":\"ann@example.com\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}}]");
    }

    @Test
    public void tappingAListedAccountSignsItInUpToTheLicenceRefusal() throws Exception {
        Activity page = host.start(new Intent(AppHost.app(), SsoLoginPage.class).putExtra("from_page", 105));
        ListView list = page.findViewById(R.id.sso_list);
        // A ListView builds its row views only once it has been laid out with a size. Without this
        // call getChildCount would stay 0.
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        // the JP build names an account by its last name
        assertEquals("[Lee, ann@example.com]", AppHost.visibleTexts(list.getChildAt(0)).toString());

        list.getChildAt(0).performClick();
        host.follow();
        List<Map<String, String>> omega = servers.requests("/omega/");
        // The seat sign-in body must carry the consumer account id taken from the credential list
        // entry.
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").contains("license.seats.sign_in")
                && r.get("body").contains(ann.consumerAccountId)));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        // visibleTexts gathers the texts shown under the dialog's decor view, and
        // server_unavailable_msg must be among them.
        assertTrue(AppHost.visibleTexts(refused.getWindow().getDecorView()).contains(page.getString(R.string.server_unavailable_msg)));

        // OK closes the picker.
        ((AlertDialog) refused).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow();
        assertTrue(page.isFinishing());
    }

    @Test
    public void anotherAccountOpensTheIssuersSignInPage() throws Exception {
        Activity page = host.start(new Intent(AppHost.app(), SsoLoginPage.class).putExtra("from_page", 105));
        page.findViewById(R.id.sign_in_another).performClick();

        // The intent started for result wraps the browser intent. Its URI must point into the
        // Consumer realm path of the issuer's OIDC endpoint.
        Intent auth = LoginOIDCActivityTest.awaitStartedForResult(page).intent;
        assertTrue(((Intent) auth.getParcelableExtra("authIntent")).getData().toString().contains("/oidc/auth/realms/Consumer/"));
    }
}
