package com.pelsavio.wifiprotection.utils;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.auth0.android.jwt.JWT;
import com.pelsavio.provider.SafetyNetToken;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SsoUtils;

/**
 * Safety-net mode: while the sister app's provider serves a safety-net token, this app stays on
 * the safety-net screen with the account and activation code the token names. When the token is
 * gone again the mode is over ("recovered"), and the user is signed in again automatically when
 * an OIDC token of a sister app is at hand.
 */
public class SafetyNetHelper {
    private static final String TAG = LogInformation.makeLogTag(SafetyNetHelper.class);

    /**
     * Claim of the safety-net token that holds the activation code.
     */
    private static final String CLAIM_LICENSE = "license";

    /**
     * The check reads other apps' providers, so it runs on a worker thread; the result is posted
     * to the returned LiveData once.
     */
    public static LiveData<SafetyNetCheckResult> checkSafetyNetMode(Context context) {
        final Context appContext = context.getApplicationContext();
        final MutableLiveData<SafetyNetCheckResult> liveData = new MutableLiveData<>();
        new Thread(() -> liveData.postValue(check(appContext))).start();
        return liveData;
    }

    private static SafetyNetCheckResult check(Context context) {
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);
        SafetyNetCheckResult result = new SafetyNetCheckResult();

        SafetyNetToken token = SsoUtils.getSafetynetTokenFromTmmsProvider(context);
        if (token != null) {
            result.safetyNetMode = true;
            result.email = token.email;
            result.license = new JWT(token.accessToken).getClaim(CLAIM_LICENSE).asString();
            prefHelper.setSafetyNetToken(token.accessToken);
        } else if (prefHelper.getSafetyNetToken() != null) {
            // Was in safety-net mode and the token is gone: the mode is over.
            result.recovered = true;
            result.autoLogin = !SsoUtils.getOIDCTokenList(context).isEmpty();
            prefHelper.clearSafetyNetPreferences();
        }

        Log.d(TAG, "checkSafetyNetMode: " + result.getInfo());
        return result;
    }

    public static class SafetyNetCheckResult {
        private boolean safetyNetMode = false;
        private boolean autoLogin = false;
        private boolean recovered = false;
        private String email = null;
        private String license = null;

        public boolean isSafetyNetMode() {
            return safetyNetMode;
        }

        /**
         * True when, on leaving safety-net mode, an OIDC token is there to sign in with.
         */
        public boolean isAutoLogin() {
            return autoLogin;
        }

        /**
         * True on the first check after safety-net mode ended.
         */
        public boolean isRecovered() {
            return recovered;
        }

        public String getEmail() {
            return email;
        }

        public String getLicense() {
            return license;
        }

        /**
         * A one-line summary for the log; holds no account data.
         */
        public String getInfo() {
            return "safetyNetMode=" + safetyNetMode + ", recovered=" + recovered + ", autoLogin=" + autoLogin;
        }
    }
}
