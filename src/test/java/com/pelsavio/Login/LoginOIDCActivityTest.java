/*
 * Runs the OIDC sign-in and sign-out activity against the servers' OIDC issuer and omega parts,
 * playing the browser's part over real HTTP. setUp registers a browser package so AppAuth has
 * somewhere to open pages, and it resets the shared AuthState. signInThroughTheIssuer waits for
 * the authorization intent, posts the issuer's sign-in form and passes the redirect through
 * AppAuth's AuthorizationManagementActivity. It then hands that result back to the login activity
 * and idles until the refusal toast shows. The tests check recorded requests, stored preferences,
 * the account list at a later sign-in, cancelling, and sign-out.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.wifiprotection.us.R;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The OIDC sign-in / sign-out host (LoginOIDCActivity + LoginOIDC) against the OIDC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginOIDCActivityTest {
    private StubServers servers;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        host = new AppHost();
        // Without an activity that takes http and https views, AppAuth would have no browser to
        // open the authorization page in.
        installBrowser();
        // no issuer session kept from an earlier test (AuthStateManager is a process-wide singleton)
        AuthStateManager.getInstance(AppHost.app()).replace(new AuthState());
    }

    /** A device with a web browser, which AppAuth opens the issuer's pages in. */
    static void installBrowser() {
        // The package gets an application info and a signature entry before it is installed in the
        // shadow package manager.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.signatures = new Signature[] {new Signature("00ff")};
        shadowOf(AppHost.app().getPackageManager()).installPackage(browser);
        ComponentName page = new ComponentName(browser.packageName, "org.example.browser.Page");
        // The filter takes VIEW intents with the BROWSABLE and DEFAULT categories for both web
        // schemes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity is registered first, and the filter is then added to it.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(page);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(page, filter);
    }

    /** Idles the main looper until the activity asked for a result (work runs on AppAuth's threads). */
    static ShadowActivity.IntentForResult awaitStartedForResult(Activity a) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds in all. AppAuth's threads
        // post back to the main looper, which only runs when it is idled here.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        // Reached when nothing was started for a result within the polling budget.
        throw new AssertionError("nothing started for a result");
    }

    /** The browser's part: posts the sign-in form of the authorization page, returns the redirect. */
    private static Uri signInOnTheAuthorizationPage(Uri authorization, String email, String password) throws Exception {
        // The form puts the credentials first and then copies every query parameter of the
        // authorization URI, URL-encoded, so the issuer receives them in the POST body.
        StringBuilder form = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        for (String name : authorization.getQueryParameterNames()) {
            form.append('&').append(name).append('=').append(URLEncoder.encode(authorization.getQueryParameter(name), "UTF-8"));
        }
        // Posts to the authorization URI with its query stripped, because those parameters now
        // travel in the body.
        HttpURLConnection c = (HttpURLConnection) new URL(authorization.buildUpon().clearQuery().build().toString()).openConnection();
        // Redirects are not followed, so the 302 response's Location, which is the app's redirect
        // with the authorization response, can be returned instead of fetched.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }

    /**
     * The sign-in at the issuer that the activity opened, handed back to it; returns once the
     * account's sign-in met the licence refusal (its generic error toast).
     */
    static void signInThroughTheIssuer(Activity login, String email, String password) throws Exception {
        // The issuer's authorization URI is the data of the authIntent extra inside the intent the
        // activity started for a result.
        ShadowActivity.IntentForResult auth = awaitStartedForResult(login);
        Uri authorization = ((Intent) auth.intent.getParcelableExtra("authIntent")).getData();
        // The request must carry a login_hint containing that marker, and LoginOIDC's client id.
        assertTrue(authorization.toString(), authorization.getQueryParameter("login_hint").contains("iap_signup_pwp"));
        assertEquals(LoginOIDC.CLIENT_ID, authorization.getQueryParameter("client_id"));
        Uri redirect = signInOnTheAuthorizationPage(authorization, email, password);

        // AppAuth's own activity takes the redirect and hands the code back to the fragment.
        ActivityController<AuthorizationManagementActivity> appAuth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, auth.intent).setup();
        // Delivering the redirect as a new intent and cycling pause and resume lets AppAuth's
        // activity process the response and set its result, which must be RESULT_OK.
        appAuth.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(AppHost.app(), redirect)).pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(appAuth.get()).getResultCode());
        // The login activity gets AppAuth's result as its activity result, which moves it on to
        // the token request and the account sign-in.
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_OK, shadowOf(appAuth.get()).getResultIntent());

        String refused = login.getString(R.string.normal_error);
        // Waits about ten seconds at most for the generic error toast. On timeout the loop just
        // ends, and callers assert the toast themselves.
        for (int i = 0; i < 1000 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Ann signs in from the drawer's Account entry (page 105), up to the licence refusal. */
    private Activity annSignsInFromTheDrawer() throws Exception {
        // The account is created at the omega server before the sign-in through the issuer.
        servers.omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        Activity login = Robolectric.buildActivity(LoginOIDCActivity.class,
                new Intent(AppHost.app(), LoginOIDCActivity.class).putExtra("from_page", 105)).setup().get();
        signInThroughTheIssuer(login, "ann@example.com", "Secret123");
        return login;
    }

    @Test
    public void signInThroughTheIssuerSignsTheAccountInUpToTheLicenceRefusal() throws Exception {
        Activity login = annSignsInFromTheDrawer();

        String refused = login.getString(R.string.normal_error);
        List<Map<String, String>> oidc = servers.requests("/oidc/");
        // A call to the token endpoint shows the authorization code was exchanged.
        assertTrue(oidc.toString(), oidc.stream().anyMatch(r -> r.get("path").endsWith("/token")));
        List<Map<String, String>> omega = servers.requests("/omega/");
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").endsWith("account.credentials")));
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").contains("license.seats.sign_in")));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The address is stored as the signed-in account even though the licence was refused, and
        // the activity stays open.
        assertEquals("ann@example.com", PreferenceHelper.getInstance(login).account());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anAccountSignedInThroughTheIssuerIsListedAtTheNextSignIn() throws Exception {
        annSignsInFromTheDrawer();
        // Drains the activities the application recorded as started during the first sign-in.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // the issuer's page of the first sign-in, already handled
        }
        // The drawer's Account entry again: the account signed in above is offered for a tap.
        Activity top = host.start(new Intent(AppHost.app(), LoginOIDCActivity.class).putExtra("from_page", 105));
        // Once an account has signed in, starting the OIDC activity lands on SsoLoginPage instead
        // of going to the issuer.
        assertEquals(SsoLoginPage.class, top.getClass());
        ListView list = top.findViewById(R.id.sso_list);
        // The list fills asynchronously, so this polls until it has a row or about ten seconds
        // pass.
        for (int i = 0; i < 1000 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The list only creates child views once it is laid out, and getChildAt needs them.
        list.layout(0, 0, 480, 800);
        // The first row shows the account's last name and its address.
        assertEquals("[Lee, ann@example.com]", AppHost.visibleTexts(list.getChildAt(0)).toString());
    }

    @Test
    public void leavingTheAuthorizationPageClosesTheHost() throws Exception {
        Activity login = Robolectric.buildActivity(LoginOIDCActivity.class,
                new Intent(AppHost.app(), LoginOIDCActivity.class).putExtra("from_page", 105)).setup().get();
        ShadowActivity.IntentForResult auth = awaitStartedForResult(login);

        // A cancelled result, as when the user leaves the authorization page, finishes the
        // activity.
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signOutLeavesTheSeatClearsTheAccountAndStopsAtTheRefusedTrialSeat() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance(AppHost.app());
        // A stored account and consumer ID give sign-out something to clear.
        prefs.setAccount("ann@example.com");
        prefs.setConsumerAccountID("CA00000001");
        host.start(new Intent(AppHost.app(), LoginOIDCActivity.class)
                .putExtra("from_page", 105).putExtra("action", LoginOIDC.ACTION_LOGOFF));
        Activity host1 = host.started.get(0);

        List<Map<String, String>> omega = servers.requests("/omega/");
        // Sign-out sends both a DELETE and a POST on license.seats. The POST is the trial seat
        // whose refusal ends the flow with the consumer ID emptied and the host finishing.
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("method").equals("DELETE") && r.get("path").endsWith("license.seats")));
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("method").equals("POST") && r.get("path").endsWith("license.seats")));
        assertEquals("", prefs.getConsumerAccountID());
        assertTrue(host1.isFinishing());
    }
}
