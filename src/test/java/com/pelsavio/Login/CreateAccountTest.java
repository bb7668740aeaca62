/*
 * Drives the two-step account creation through an AppHost under Robolectric against StubServers,
 * then checks the recorded server requests and which activities end up finishing. Each test starts
 * the servers, clears their request log and builds a fresh AppHost, so checks on
 * requests("/omega/") see only that test's calls. The stepOne helper reaches step 1 through the
 * sign-in screen, fills it and presses Next. The setPasswords helper fills step 2 and submits it.
 * Tests then take step 2 from host.top(), or find step 1 still on top when the address already
 * exists.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.OmegaServer;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create account: step 1 (email, names, phone) and step 2 (password), then the automatic sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    /**
     * Started in setUp before each test; its omega part holds the accounts, and its request log is
     * what the assertions read.
     */
    private StubServers servers;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        // The log is cleared right after the servers start, so a request check can only pass on
        // calls made by the current test.
        servers.clearRequests();
        host = new AppHost();
    }

    /** Step 1 as the sign-in screen (opened from the main screen's drawer, page 105) opens it. */
    private Activity stepOne(String email) throws Exception {
        // Opening Login with from_page 105 and tapping its create-account link is what carries
        // from_page into step 1, as the next assertion checks.
        host.start(new Intent(AppHost.app(), Login.class).putExtra("from_page", 105))
                .findViewById(R.id.create_account_textview).performClick();
        // follow() hands back the activity the click launched, which the test then uses as step 1.
        Activity step1 = host.follow();
        assertEquals(105, step1.getIntent().getIntExtra("from_page", -1));
        ((EditText) step1.findViewById(R.id.et_email)).setText(email);
        ((EditText) step1.findViewById(R.id.et_name_1)).setText("Ann");
        ((EditText) step1.findViewById(R.id.et_name_2)).setText("Lee");
        ((EditText) step1.findViewById(R.id.et_phone)).setText("0312345678");
        // Next either opens step 2 or, for an address the server already knows, keeps step 1 on
        // top with an error. The helper returns step 1 in both cases, so callers take the
        // following screen from host.top().
        step1.findViewById(R.id.btn_next).performClick();
        host.follow();
        return step1;
    }

    /**
     * Both fields are set before the click because the screen compares them. The helper does not
     * follow the result, so each caller decides whether to call host.follow().
     */
    private static void setPasswords(Activity step2, String pwd, String repwd) {
        ((EditText) step2.findViewById(R.id.et_pwd)).setText(pwd);
        ((EditText) step2.findViewById(R.id.et_repwd)).setText(repwd);
        step2.findViewById(R.id.btn_create_account).performClick();
    }

    @Test
    public void newAddressCreatesTheAccountAndSignsInUpToTheLicenceRefusal() throws Exception {
        // The address is unknown to the omega server, so Next goes on to the password page.
        Activity step1 = stepOne("new@example.com");
        Activity step2 = host.top();
        assertEquals(CreateAccountPwdPageActivity.class, step2.getClass());
        assertEquals("new@example.com", ((TextView) step2.findViewById(R.id.tv_email)).getText().toString());

        // Matching nine-character passwords pass step 2's checks, unlike the short and mismatched
        // pairs in stepTwoRejectsShortOrDifferentPasswords.
        setPasswords(step2, "Secret123", "Secret123");
        Activity top = host.follow();

        // The server's stored account holds the names and phone typed in step 1, which shows that
        // step 2 sent step 1's data along.
        OmegaServer.Account account = servers.omega.findByEmail("new@example.com");
        assertNotNull(account);
        assertEquals("Ann", account.firstName);
        assertEquals("Lee", account.lastName);
        assertEquals("0312345678", account.phone);
        List<Map<String, String>> omega = servers.requests("/omega/");
        // Both a credentials call and a seat sign-in call must appear; the seat call is the one
        // whose refusal ends the flow.
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").endsWith("account.credentials")));
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").contains("license.seats.sign_in")));
        // The refused licence ends the sign-in; both steps and the sign-in screen close and the
        // main screen opens (page 105).
        assertTrue(step2.isFinishing());
        assertTrue(step1.isFinishing());
        // started.get(0) is the sign-in screen that stepOne opened first.
        assertTrue(host.started.get(0).isFinishing());
        assertTrue(host.started.stream().anyMatch(a -> a instanceof TMPWPMainActivity));
    }

    @Test
    public void knownAddressOffersSignInInsteadOfStepTwo() throws Exception {
        // The account is created before Next is pressed, so the server already knows the address.
        servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        Activity step1 = stepOne("ann@example.com");

        // A known address opens no new screen; step 1 stays on top and shows the error.
        assertEquals(step1, host.top());
        assertEquals(step1.getString(R.string.account_exists),
                ((TextView) step1.findViewById(R.id.tv_email_error_msg)).getText().toString());
        assertEquals(View.VISIBLE, step1.findViewById(R.id.tv_email_sign_in_msg).getVisibility());

        // Tapping the sign-in message opens the sign-in screen with the address already filled in.
        step1.findViewById(R.id.tv_email_sign_in_msg).performClick();
        Activity login = host.follow();
        assertEquals(Login.class, login.getClass());
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.account)).getText().toString());
    }

    @Test
    public void stepOneRejectsBadFieldsWithoutAsking() throws Exception {
        // Step 1 is started directly here, without from_page and without passing through the
        // sign-in screen.
        Activity step1 = host.start(new Intent(AppHost.app(), CreateAccountBaseInfoPageActivity.class));
        ((EditText) step1.findViewById(R.id.et_email)).setText("a@b");
        ((EditText) step1.findViewById(R.id.et_name_1)).setText("<b>");
        ((EditText) step1.findViewById(R.id.et_phone)).setText("+81 3");
        // Each field fails its own check: an address without a dot-separated domain, markup in the
        // first name, an empty last name and a phone with a plus sign and a space.
        step1.findViewById(R.id.btn_next).performClick();
        host.follow();

        assertEquals(step1.getString(R.string.invalid_account), ((TextView) step1.findViewById(R.id.tv_email_error_msg)).getText().toString());
        assertEquals(step1.getString(R.string.invalid_username), ((TextView) step1.findViewById(R.id.tv_name_1_error_msg)).getText().toString());
        assertEquals(step1.getString(R.string.input_empty), ((TextView) step1.findViewById(R.id.tv_name_2_error_msg)).getText().toString());
        assertEquals(step1.getString(R.string.invalid_phone), ((TextView) step1.findViewById(R.id.tv_phone_error_msg)).getText().toString());
        assertTrue(servers.requests("/omega/").isEmpty());
    }

    @Test
    public void stepTwoRejectsShortOrDifferentPasswords() throws Exception {
        // Step 2 takes step 1's data as the account_info extra; only the email is set here.
        UserAccountInfo info = new UserAccountInfo();
        info.setEmail("new@example.com");
        Activity step2 = host.start(new Intent(AppHost.app(), CreateAccountPwdPageActivity.class).putExtra("account_info", info));

        // The first submit fails on length alone. The second uses passwords of valid length that
        // differ only in the last digit.
        setPasswords(step2, "short", "Secret123");
        assertEquals(step2.getString(R.string.create_account_invalid_pwd), ((TextView) step2.findViewById(R.id.tv_pwd_error_msg)).getText().toString());
        setPasswords(step2, "Secret123", "Secret124");
        host.follow();
        assertEquals(step2.getString(R.string.create_account_pwd_not_match), ((TextView) step2.findViewById(R.id.tv_repwd_error_msg)).getText().toString());
        // Neither submit reaches the server, and step 2 stays open for another try.
        assertTrue(servers.requests("/omega/").isEmpty());
        assertFalse(step2.isFinishing());
    }

    @Test
    public void newAddressWithAStoredClientTokenCreatesTheCredentialWithIt() throws Exception {
        // Stores an encrypted client token through SsoUtils before the flow starts; the
        // credentials request body must then carry the plain token client-7.
        SsoUtils.inputTokenContentLocalPorvider(AppHost.app(), TmEncrypt.encryptStr("client-7", 8));
        stepOne("sso@example.com");
        Activity step2 = host.top();
        setPasswords(step2, "Secret123", "Secret123");
        host.follow();

        List<Map<String, String>> omega = servers.requests("/omega/");
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").endsWith("account.credentials")
                && r.get("body").contains("\"client_token\":\"client-7\"")));
        assertTrue(step2.isFinishing());
    }
}
