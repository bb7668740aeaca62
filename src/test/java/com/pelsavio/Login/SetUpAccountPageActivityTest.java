/*
 * Drives SetUpAccountPageActivity under Robolectric to check which authorization request each
 * button starts and when the page closes. setUp clears the recorded server requests, builds an
 * AppHost, installs a browser through LoginOIDCActivityTest and empties the saved AuthState before
 * creating the activity, so every test starts signed out. The helper clicks a button and reads the
 * authorization URI from the "authIntent" extra of the activity started for result. The tests then
 * inspect that URI's login_hint query parameter.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.JobIdManager;
import java.util.ArrayList;
import java.util.List;
import com.pelsavio.wifiprotection.us.R;
import net.openid.appauth.AuthState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** "Set up your account" after a purchase without an account: sign in or create one at the issuer. */
@RunWith(RobolectricTestRunner.class)
public class SetUpAccountPageActivityTest {
    private Activity page;

    @Before
    public void setUp() throws Exception {
        StubServers.start().clearRequests();
        new AppHost();
        LoginOIDCActivityTest.installBrowser();
        // A fresh AuthState replaces any saved one, so the page opens with no signed-in account.
        AuthStateManager.getInstance(AppHost.app()).replace(new AuthState());
        page = Robolectric.buildActivity(SetUpAccountPageActivity.class,
                new Intent(AppHost.app(), SetUpAccountPageActivity.class)).setup().get();
    }

    private Uri authorizationPageAfterClicking(int button) throws Exception {
        page.findViewById(button).performClick();
        // The page starts an activity for result, and the authorization request rides inside that
        // activity's intent as the parcelable "authIntent" extra.
        ShadowActivity.IntentForResult auth = LoginOIDCActivityTest.awaitStartedForResult(page);
        return ((Intent) auth.intent.getParcelableExtra("authIntent")).getData();
    }

    @Test
    public void createAccountOpensTheIssuersSignUpPage() throws Exception {
        Uri authorization = authorizationPageAfterClicking(R.id.btn_create_account);
        // For create-account the hint must contain the JSON pair "default_page":"sign_up". The
        // full URI is the failure message.
        assertTrue(authorization.toString(), authorization.getQueryParameter("login_hint").contains("\"default_page\":\"sign_up\""));
    }

    @Test
    public void aSignInFromThisPageClosesIt() throws Exception {
        // The account has to exist on the server for the issuer sign-in to go through.
        StubServers.start().omega.createAccount("ann@example.com", "Secret123", "Ann", "Lee");
        List<Intent> refusals = new ArrayList<>();
        // The error broadcast of the access-token request is matched by the app's package name as
        // category. Each one is collected so the refused job's id can be reused below.
        IntentFilter refused = new IntentFilter("com.pelsavio.GenerateAccessTokenRequest.erro");
        refused.addCategory(page.getPackageName());
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refusals.add(intent);
            }
        }, refused, Context.RECEIVER_NOT_EXPORTED);
        page.findViewById(R.id.btn_sign_in).performClick();
        LoginOIDCActivityTest.signInThroughTheIssuer(page, "ann@example.com", "Secret123");
        // The licence refusal alone does not close the page.
        assertFalse(page.isFinishing());

        // Behind the licence refusal: the same sign-in job, had the trial licence been granted.
        Intent granted = new Intent("com.pelsavio.GenerateAccessTokenRequest.succ").addCategory(page.getPackageName())
                .putExtra(JobIdManager.EXTRA_JOB_ID, refusals.get(0).getStringExtra(JobIdManager.EXTRA_JOB_ID));
        AppHost.app().sendBroadcast(granted.setPackage(page.getPackageName()));
        // The broadcast is delivered only when the main looper is idled, so the page cannot finish
        // before this call.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void signInOpensTheIssuersSignInPageAndBackDoesNotLeave() throws Exception {
        Uri authorization = authorizationPageAfterClicking(R.id.btn_sign_in);
        // A plain sign-in still sends a login_hint, but with no default_page entry.
        assertFalse(authorization.toString(), authorization.getQueryParameter("login_hint").contains("default_page"));

        // A back press must leave the page open.
        page.onBackPressed();
        assertFalse(page.isFinishing());
    }
}
