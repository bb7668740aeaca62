package com.pelsavio.Login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.SsoUtils;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

/**
 * Keeps the OIDC access token of the signed-in account fresh: refreshes it through the stored
 * AuthState when it is due, stores the new state, shares the new access token through the local
 * SSO provider, and checks again shortly before the token runs out until stop() is called.
 */
public class TokenManager {
    private static final String TAG = "TokenManager";
    /**
     * The next check runs this long before the access token expires, and never sooner than this.
     */
    private static final long REFRESH_MARGIN_MS = 60 * 1000L;

    public interface TokenRefreshCallback {
        void onTokenRefreshed(boolean success, AuthorizationException error);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkRunnable = this::checkToken;
    private AuthorizationService authService;

    public TokenManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Refreshes the access token if it has expired or is about to, then schedules the next check.
     * Without an authorization there is nothing to refresh and nothing is scheduled.
     */
    public void checkToken() {
        handler.removeCallbacks(checkRunnable);
        AuthState state = AuthStateManager.getInstance(context).getCurrent();
        if (!state.isAuthorized() || state.getLastAuthorizationResponse() == null) {
            Log.d(TAG, "checkToken: not authorized");
            return;
        }
        refresh(state, (success, error) -> scheduleNextCheck());
    }

    /**
     * Refreshes the access token now, whether it is due or not.
     */
    public void forceTokenRefresh(TokenRefreshCallback callback) {
        AuthState state = AuthStateManager.getInstance(context).getCurrent();
        state.setNeedsTokenRefresh(true);
        refresh(state, callback);
    }

    private void refresh(AuthState state, TokenRefreshCallback callback) {
        String oldAccessToken = state.getAccessToken();
        state.performActionWithFreshTokens(getAuthService(), (accessToken, idToken, ex) -> {
            // A refresh updates the state in place; storing it keeps the new tokens.
            AuthStateManager.getInstance(context).replace(state);
            if (ex != null) {
                Log.e(TAG, "token refresh failed: " + ex.getMessage());
            } else if (!TextUtils.equals(oldAccessToken, accessToken)) {
                Log.d(TAG, "access token refreshed");
                SsoUtils.updateLocalOIDCAuthState(context, state);
            }
            callback.onTokenRefreshed(ex == null, ex);
        });
    }

    private void scheduleNextCheck() {
        Long expiresAt = AuthStateManager.getInstance(context).getCurrent().getAccessTokenExpirationTime();
        if (expiresAt != null) {
            long delay = Math.max(expiresAt - System.currentTimeMillis() - REFRESH_MARGIN_MS, REFRESH_MARGIN_MS);
            handler.postDelayed(checkRunnable, delay);
        }
    }

    private AuthorizationService getAuthService() {
        if (authService == null) {
            authService = new AuthorizationService(context);
        }
        return authService;
    }

    /**
     * Cancels the scheduled check and releases the authorization service.
     */
    public void stop() {
        handler.removeCallbacks(checkRunnable);
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
    }
}
