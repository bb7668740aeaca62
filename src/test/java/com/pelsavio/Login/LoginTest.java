/*
 * Tests the email-and-password sign-in screen and the deep links the app accepts, against the
 * omega server. signIn opens Login with from_page 105, types the address and password, taps sign
 * in and follows the result. The tests then inspect recorded omega requests, the latest toast or
 * dialog, and stored preferences. browserView resolves a VIEW link through the package manager, so
 * each link reaches whichever activity's intent filter claims it.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtectionTest;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.tmmssuite.encrypt.AesEncryption;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-in screen (email + password) opened from another page, and the deep links it handles. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServers servers;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        host = new AppHost();
    }

    /**
     * Callers create the account beforehand when they expect the server to accept the password.
     */
    private Activity signIn(String email, String password) throws Exception {
        Activity login = host.start(new Intent(AppHost.app(), Login.class).putExtra("from_page", 105));
        ((EditText) login.findViewById(R.id.account)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        host.follow();
        return login;
    }

    /**
     * Matches any part of the path, so "license." covers every license call.
     */
    private static boolean anyPath(List<Map<String, String>> requests, String part) {
        return requests.stream().anyMatch(r -> r.get("path").contains(part));
    }

    @Test
    public void signInCreatesTheCredentialAndStopsAtTheLicenceRefusal() throws Exception {
        servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        Activity login = signIn("ann@example.com", "Secret123");

        List<Map<String, String>> omega = servers.requests("/omega/");
        assertTrue(omega.toString(), anyPath(omega, "account.credentials"));
        assertTrue(omega.toString(), anyPath(omega, "license.seats.sign_in"));
        // The licence refusal shows the generic error toast, closes the progress dialog, keeps the
        // screen open and stores no consumer ID.
        assertEquals(login.getString(R.string.normal_error), ShadowToast.getTextOfLatestToast());
        assertFalse("the progress dialog is closed", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertEquals("", PreferenceHelper.getInstance(login).getConsumerAccountID());
    }

    @Test
    public void signInWithAStoredClientTokenJoinsTheCredentialToItAndStopsAtTheRefusal() throws Exception {
        servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        // With a client token stored, the credentials call must carry client-7 in its JSON body.
        SsoUtils.inputTokenContentLocalPorvider(AppHost.app(), TmEncrypt.encryptStr("client-7", 8));
        Activity login = signIn("ann@example.com", "Secret123");

        List<Map<String, String>> omega = servers.requests("/omega/");
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").endsWith("account.credentials")
                && r.get("body").contains("\"client_token\":\"client-7\"")));
        assertTrue(omega.toString(), anyPath(omega, "license.seats.sign_in"));
        assertEquals(login.getString(R.string.normal_error), ShadowToast.getTextOfLatestToast());
        assertFalse("the progress dialog is closed", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordShowsTheWrongAddressOrPasswordDialog() throws Exception {
        servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        // The wrong password fails at the credentials step, so no license call follows.
        Activity login = signIn("ann@example.com", "Wrong999");

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Looks for the wrong-address-or-password message among all the visible texts of the
        // dialog's window.
        assertTrue(AppHost.visibleTexts(shown.getWindow().getDecorView()).toString(),
                AppHost.visibleTexts(shown.getWindow().getDecorView()).contains(login.getString(R.string.address_or_password_wrong)));
        assertFalse(anyPath(servers.requests("/omega/"), "license."));
    }

    @Test
    public void invalidInputShowsBothHintsAndSendsNothing() throws Exception {
        // Both fields fail their checks, so both hints show and no request is sent.
        Activity login = signIn("not-an-address", "abc");

        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_account_error_hint).getVisibility());
        assertEquals(login.getString(R.string.invalid_account),
                ((TextView) login.findViewById(R.id.tv_account_error_hint)).getText().toString());
        assertEquals(login.getString(R.string.invalid_password),
                ((TextView) login.findViewById(R.id.tv_pwd_error_hint)).getText().toString());
        assertTrue(servers.requests("/omega/").isEmpty());
    }

    /** A link opened in a browser: a VIEW intent that Android hands to the activity whose filter takes it. */
    static Intent browserView(String link) {
        // The lookup finds the activity whose filter matches the link, and the assertion fails if
        // there is none. The intent is then made explicit, so host.start opens exactly that
        // activity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity takes " + link, target);
        return view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    @Test
    public void easyActivationLinkKeepsTheTokenAndGoesOnToTheEula() throws Exception {
        // The link's access_token is kept, and with no EULA accepted yet the flow goes on to the
        // EULA screen.
        Activity top = host.start(browserView("tmpwpela://easyactivation?access_token=tok-123"));

        assertEquals("tok-123", SharedFileControl.getEasyAccessToken());
        assertEquals(EulaAgreementActivity.class, top.getClass());
    }

    @Test
    public void easyActivationLinkOfAnAccountWithNoCredentialOpensThePasswordPopup() throws Exception {
        // The EULA and tutorial flags are set so the link is not diverted to those screens.
        ExtendProtectionTest.online();
        PreferenceHelper.getInstance(AppHost.app()).setEulaAccepted(true);
        PreferenceHelper.getInstance(AppHost.app()).setHasSeenNewTutorial();
        // The activation-key portal's link: its token and the account, encrypted with the portal's key.
        String p = AesEncryption.encrypt("com.pelsavio.akportal", "access_token=ak-77&account=bob@example.com");
        // The encrypted value has '+' and '/' replaced with '-' and '_' before it goes into the
        // link's p parameter.
        Activity top = host.start(browserView("tmpwpela://easyactivation?p=" + p.replace('+', '-').replace('/', '_')));

        // The token inside the link is sent as the query client_token=ak-77. The popup shows the
        // account masked: the local part is cut to its first two letters and followed by three
        // asterisks.
        assertTrue(servers.requests("/omega/").stream().anyMatch(r -> r.get("query").equals("client_token=ak-77")));
        assertEquals(SignInPopupActivity.class, top.getClass());
        assertEquals("bo***@example.com", ((TextView) top.findViewById(R.id.signin_account)).getText().toString());
    }

    @Test
    public void mainPageLinkOpensTheMainScreen() throws Exception {
        // This build is the JP one (ConsumerReleaseType), whose link scheme is tmpwpelajp.
        PreferenceHelper.getInstance(AppHost.app()).setEulaAccepted(true);
        // The intent targets Login directly with a tmpwpelajp link. With the EULA accepted, Login
        // finishes and the main screen opens without the landing page.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tmpwpelajp://page/main"), AppHost.app(), Login.class));

        assertTrue(host.started.get(0).isFinishing());
        assertTrue(host.started.stream().anyMatch(a -> a instanceof TMPWPMainActivity));
        assertFalse(host.started.stream().anyMatch(a -> a instanceof LandingPage));
    }
}
