package com.pelsavio.Login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.AuthStateManager;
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
        AuthStateManager.getInstance(AppHost.app()).replace(new AuthState());
        page = Robolectric.buildActivity(SetUpAccountPageActivity.class,
                new Intent(AppHost.app(), SetUpAccountPageActivity.class)).setup().get();
    }

    private Uri authorizationPageAfterClicking(int button) throws Exception {
        page.findViewById(button).performClick();
        ShadowActivity.IntentForResult auth = LoginOIDCActivityTest.awaitStartedForResult(page);
        return ((Intent) auth.intent.getParcelableExtra("authIntent")).getData();
    }

    @Test
    public void createAccountOpensTheIssuersSignUpPage() throws Exception {
        Uri authorization = authorizationPageAfterClicking(R.id.btn_create_account);
        assertTrue(authorization.toString(), authorization.getQueryParameter("login_hint").contains("\"default_page\":\"sign_up\""));
    }

    @Test
    public void signInOpensTheIssuersSignInPageAndBackDoesNotLeave() throws Exception {
        Uri authorization = authorizationPageAfterClicking(R.id.btn_sign_in);
        assertFalse(authorization.toString(), authorization.getQueryParameter("login_hint").contains("default_page"));

        page.onBackPressed();
        assertFalse(page.isFinishing());
    }
}
