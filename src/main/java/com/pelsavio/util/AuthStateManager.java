/*
 * A single shared instance caches the AuthState that PreferenceHelper loads the first time it is
 * read. Both update methods merge a response into that cached object and pass it to replace, which
 * saves it before swapping the in-memory reference. Every public method locks the one instance, so
 * an update's read, merge and save cannot interleave with another caller's.
 */
package com.pelsavio.util;

import android.content.Context;

import com.pelsavio.service.PreferenceHelper;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

/**
 * Holds the OIDC AuthState of the signed-in user. The state is kept in memory and written through
 * PreferenceHelper (key AUTH_STATE) on every change, so it survives restarts.
 */
public class AuthStateManager {
    private static final String TAG = LogInformation.makeLogTag(AuthStateManager.class);

    private static AuthStateManager sInstance = null;

    private final PreferenceHelper mPrefHelper;
    private AuthState mCurrentAuthState = null;

    private AuthStateManager(Context context) {
        // The application context is kept, so the shared instance does not hold on to whatever
        // Activity the first caller passed.
        mPrefHelper = PreferenceHelper.getInstance(context.getApplicationContext());
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthStateManager(context);
        }
        return sInstance;
    }

    /**
     * Read from preferences on first use; a fresh AuthState when nothing is stored.
     */
    public synchronized AuthState getCurrent() {
        if (mCurrentAuthState == null) {
            mCurrentAuthState = mPrefHelper.getAuthState();
        }
        return mCurrentAuthState;
    }

    public synchronized AuthState replace(AuthState state) {
        // The state is saved before the field changes; if writeState throws, mCurrentAuthState
        // still holds the previous state.
        mPrefHelper.writeState(state);
        mCurrentAuthState = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response,
                                                           AuthorizationException ex) {
        AuthState current = getCurrent();
        // update changes the cached object itself, so the in-memory state already differs from the
        // stored one until replace saves it.
        current.update(response, ex);
        Log.d(TAG, "updateAfterAuthorization, authorized: " + current.isAuthorized());
        return replace(current);
    }

    public synchronized AuthState updateAfterTokenResponse(TokenResponse response,
                                                           AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        Log.d(TAG, "updateAfterTokenResponse, authorized: " + current.isAuthorized());
        return replace(current);
    }
}
