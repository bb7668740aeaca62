package com.pelsavio.Login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.util.Log;
import com.pelsavio.util.SsoUtils;

/**
 * Hosts the headless LoginOIDC fragment for a sign-in (or, with action 1, a sign-out) that starts
 * at once. Extras: from_page (the caller's page code), reauth, manual_login (skip the accounts
 * shared by sister apps), action (LoginOIDC.ACTION_LOGIN or ACTION_LOGOFF). The fragment finishes
 * this activity when its flow is done; a cancelled sign-in finishes it too.
 */
public class LoginOIDCActivity extends AppCompatActivity implements LoginOIDC.Callbacks {
    private static final String TAG = "LoginOIDCActivity";

    private LoginOIDC loginOIDC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int fromPage = getIntent().getIntExtra("from_page", -1);
        int action = getIntent().getIntExtra("action", LoginOIDC.ACTION_LOGIN);
        boolean reauth = getIntent().getBooleanExtra("reauth", false);
        boolean manualLogin = getIntent().getBooleanExtra("manual_login", false);
        Log.d(TAG, "from_page: " + fromPage + ", action: " + action + ", reauth: " + reauth + ", manual_login: " + manualLogin);

        // A recreated activity gets the fragment back from the fragment manager.
        if (savedInstanceState == null) {
            loginOIDC = new LoginOIDC.Builder(fromPage)
                    .setAction(action)
                    .setReAuth(reauth)
                    .setForceManualLogin(manualLogin)
                    .setIdTokens(SsoUtils.getOIDCTokenList(this))
                    .setCallbacks(this)
                    .setAutoAction(true)
                    .build(getSupportFragmentManager());
        } else {
            loginOIDC = (LoginOIDC) getSupportFragmentManager().findFragmentByTag("oidc");
            if (loginOIDC != null) {
                loginOIDC.setCallbacks(this);
            }
        }
    }

    @Override
    public void onInvalidToken() {
        Log.d(TAG, "onInvalidToken");
        // A shared token the server refuses leaves the normal sign-in page.
        if (loginOIDC != null) {
            loginOIDC.goToLoginPage();
        }
    }

    @Override
    public boolean onTransferCancelled() {
        Log.d(TAG, "onTransferCancelled");
        return false;
    }

    @Override
    public void onLoginCancelled() {
        Log.d(TAG, "onLoginCancelled");
        finish();
    }
}
