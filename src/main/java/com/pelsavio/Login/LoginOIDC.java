/*
 * Runs OpenID Connect sign-in and sign-out from a fragment that has no view of its own, using
 * AppAuth and a discovery configuration that is fetched once and cached for the whole process.
 * Based on its arguments it opens the browser authorization-code flow, exchanges an existing
 * access token, sends the user to an SSO account page, or ends the browser session and releases
 * the seat. An access token is decoded as a JWT and passed to NetworkJobManager jobs. Their
 * results come back as broadcasts, which the fragment's receiver filters by job id and chains into
 * further jobs for account info, transferable licenses, seat use and trial sign-in. The receiver
 * finally opens the main UI, a purchase page, the transfer list or the SSO page, and may finish
 * the hosting activity. The nested Builder packs the arguments, replaces any fragment tagged
 * "oidc" and attaches the callbacks, and onCreate starts the flow at once when autoAction is set.
 */
package com.pelsavio.Login;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelsavio.SettingPage.TransferLicenseList;
import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.ikb.IKBConst;
import com.pelsavio.ikb.SupportDetailLink;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.provider.SsoTokenMetaData;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.MoreDetailsUtil;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.ToastUtils;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.YamatoCloudVPN;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Builder adds this fragment by tag only, with no container, so the user sees it only through
 * progress dialogs, alert dialogs, toasts and the activities it starts.
 */
public class LoginOIDC extends Fragment {
    private static final String TAG = "LoginOIDC";
    /**
     * Dialog ids are used only as switch keys in showDialog, so they only need to be distinct from
     * each other.
     */
    private static final int DIALOG_EOL_ERROR = 1001;
    private static final int PASSWORD_ACCOUNT_ERROR = 1015;
    private static final int INTERNET_UNAVAILABLE = 1016;
    private static final int DIALOG_NOT_SUPPORT_VOA_ACCOUNT = 1040;
    private static final int DIALOG_SSL_PINNING_ERROR = 1050;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the flows apart by these
     * codes.
     */
    public static final int AUTH_REQ = 20;
    public static final int SIGN_OUT_REQ = 21;
    public static final int EXCHANGE_REQ = 22;
    public static final int SIGN_OUT_FIRST = 23;
    /**
     * Static, so the discovery result is shared by every instance in the process. It is set only
     * when a fetch succeeds, so after a failure the next fetchAuthConfig call tries the network
     * again.
     */
    private static AuthorizationServiceConfiguration authConfig;
    /**
     * Used as the redirect URI for both authorization and post-logout, so the browser returns to
     * the app for sign-in and for sign-out.
     */
    public static final Uri CALLBACK_URI = Uri.parse("com.pelsavio.wifiprotection://auth/callback");
    public static final int ACTION_LOGIN = 0;
    public static final int ACTION_LOGOFF = 1;
    /**
     * Client id sent with both the authorization request and the token-exchange request.
     */
    public static final String CLIENT_ID = "PWP_ANDROID";

    /**
     * Copied from the "from_page" argument, or -1 when it is missing. The values 106, 112, 117 and
     * 119 choose branches in login, routing and finishing.
     */
    private int mFromPage = -1;
    /**
     * Replaced by recreateAuthorizationService before each browser or token request and disposed
     * in onDestroy.
     */
    private AuthorizationService mAuthService;
    private AuthStateManager mStateManager;
    private NetworkJobManager njm;
    private BroadcastReceiver mReceiver;
    /**
     * Single thread that starts the discovery fetch; onDestroy shuts it down.
     */
    private ExecutorService mExecutor;
    private PreferenceHelper preferenceHelper;
    /**
     * Reported as "auto_sign_in" in every sign-in telemetry event.
     */
    private boolean autoAction;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment.
     * fetchAuthConfig uses it to get back to that thread before touching the UI.
     */
    private final Handler mHandler = new Handler();
    private Activity activity;
    private Callbacks callbacks;
    /**
     * Set from the only credential account just before a trial sign-in is requested.
     */
    private String caid;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast requires the host to be an Activity; any other context throws
        // ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance so that job ids added later are tied to it. The receiver's
        // isResponseFrom check depends on this, so it must run before any addJobId.
        JobIdManager.put(this);
        // getArguments() is dereferenced right away, so the fragment must be created with
        // arguments, as Builder.build does.
        mFromPage = getArguments().getInt("from_page", -1);
        Log.d(TAG, "onCreate: " + Integer.toHexString(hashCode()) + " " + mFromPage);
        mExecutor = Executors.newSingleThreadExecutor();
        mStateManager = AuthStateManager.getInstance(activity);
        njm = NetworkJobManager.getInstance(activity);
        preferenceHelper = PreferenceHelper.getInstance(activity);
        // The receiver is registered before any job is queued below, so early results are not
        // lost.
        registerReceiver();

        Bundle bundle = getArguments();
        int action = bundle.getInt("action", ACTION_LOGIN);
        autoAction = getArguments().getBoolean("autoAction", false);
        boolean forceManualLogin = getArguments().getBoolean("forceManualLogin", false);
        // When autoAction is false nothing starts here, and the owner must call goToLoginPage,
        // tokenExchange or loginWithToken itself.
        if (autoAction) {
            if (action == ACTION_LOGIN) {
                // from_page 119 goes straight to the browser page and ignores passed tokens.
                // from_page 117 passes self=true, which allows a silent token exchange in
                // requestLogin.
                if (mFromPage == 119) {
                    goToLoginPage();
                } else {
                    requestLogin(mFromPage == 117, forceManualLogin);
                }
            } else {
                // Any action other than ACTION_LOGIN, such as ACTION_LOGOFF, takes the sign-out
                // path.
                signOut();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a pending discovery task. The main-thread continuation also
        // checks isAdded before it acts.
        mExecutor.shutdownNow();
        ProgressDialogUtil.dismissProgressDlg();

        if (mAuthService != null) {
            // Releases what the AppAuth service holds; mAuthService is null if no browser or token
            // request was ever made.
            mAuthService.dispose();
        }

        // After this point, job broadcasts for this fragment are no longer received, and
        // JobIdManager forgets its job ids.
        unregisterReceiver();
        JobIdManager.remove(this);
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, for every request code, counts as a cancel. In reauth mode the stored
        // account id, the license-change flag and the stored OIDC token are cleared before
        // onLoginCancelled is called.
        if (resultCode != Activity.RESULT_OK) {
            if (requireArguments().getBoolean("reauth")) {
                preferenceHelper.setConsumerAccountID("");
                preferenceHelper.setLicenseChange(false);
                SsoUtils.deleteOIDCToken(activity, SsoTokenMetaData.OIDC_URI);
            }

            if (callbacks != null) {
                callbacks.onLoginCancelled();
            }
            return;
        }

        // The authorization code in data is exchanged for tokens by processAuthResponse.
        if (requestCode == AUTH_REQ) {
            processAuthResponse(new ActivityResult(resultCode, data));
        } else if (requestCode == SIGN_OUT_REQ) {
            if (data != null) {
                EndSessionResponse response = EndSessionResponse.fromIntent(data);
                AuthorizationException ex = AuthorizationException.fromIntent(data);
                if (mStateManager.getCurrent().getLastAuthorizationResponse() == null) {
                    // No authorization response: reset the auth state and delete the stored token.
                    mStateManager.replace(new AuthState());
                    SsoUtils.deleteOIDCToken(activity, SsoTokenMetaData.OIDC_URI);
                }

                // The seat is released on the server only when the end-session reports no error,
                // and the receiver continues on the SignOutFromSeatByDeviceIDRequest result. If
                // there is an error it is only logged.
                if (ex == null) {
                    JobIdManager.addJobId(this, njm.SignOutFromSeatByDeviceIDRequest(false, preferenceHelper.uid()));
                    ProgressDialogUtil.showProgressDlg(activity);
                } else {
                    Log.e(TAG, "sign out: " + ex.getMessage(), ex);
                }
            }
        } else if (requestCode == EXCHANGE_REQ) {
        } else if (requestCode == SIGN_OUT_FIRST) {
            // Reached when goToLoginPage found an authorized state and ended it first. Resetting
            // the local state makes isAuthorized false, so the next goToLoginPage goes on to
            // obtainAuthCode and does not end the session again.
            mStateManager.replace(new AuthState());
            goToLoginPage();
        }
    }

    /**
     * With no authorized OIDC state the browser is skipped and the seat is released directly.
     * Otherwise the browser session ends first, and the seat is released in onActivityResult under
     * SIGN_OUT_REQ.
     */
    private void signOut() {
        Log.d(TAG, "signOut");
        if (!mStateManager.getCurrent().isAuthorized()) {
            JobIdManager.addJobId(this, njm.SignOutFromSeatByDeviceIDRequest(false, preferenceHelper.uid()));
            ProgressDialogUtil.showProgressDlg(activity);
        } else {
            fetchAuthConfig((serviceConfiguration, ex) -> startEndSession(authConfig));
        }
    }

    /**
     * The filter lists a success and an error action for each job this fragment queues.
     * QueryAccountInfoByConsumerAccountID has only a success action, so its failure reaches no
     * handler.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.GenerateAccessTokenRequest.succ");
        filter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.succ");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.erro");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro");
        filter.addAction("com.pelsavio.RegisterSeatRequest.succ");
        filter.addAction("com.pelsavio.RegisterSeatRequest.erro");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.erro");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.erro");
        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.succ");
        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.erro");
        filter.addAction("com.pelsavio.QueryAccountInfoByConsumerAccountID.succ");
        filter.addCategory(activity.getPackageName());
        // mReceiver has to exist before it is registered below.
        initNetworkCbReceiver();
        // From API 33 the exported flag must be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        // The null check and the reset mean a second call does not unregister twice, which would
        // throw IllegalArgumentException.
        if (null != mReceiver) {
            activity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Starts the end-session flow.
     */
    private void startEndSession(AuthorizationServiceConfiguration config) {
        // The default request code leads to the seat-release branch in onActivityResult.
        startEndSession(config, SIGN_OUT_REQ);
    }

    private void startEndSession(AuthorizationServiceConfiguration config, int reqCode) {
        Log.d(TAG, "startEndSession: " + reqCode);
        // The id-token hint identifies the session to the provider. Reusing CALLBACK_URI as the
        // post-logout redirect brings the browser back to this app.
        EndSessionRequest request = new EndSessionRequest.Builder(config).setIdTokenHint(mStateManager.getCurrent().getIdToken()).setPostLogoutRedirectUri(CALLBACK_URI).build();

        recreateAuthorizationService();
        // The result arrives in onActivityResult under reqCode: SIGN_OUT_REQ for a plain sign-out,
        // SIGN_OUT_FIRST when a login comes next.
        startActivityForResult(mAuthService.getEndSessionRequestIntent(request), reqCode);
    }

    /**
     * Chooses the login route from the arguments. With no tokens, no clientToken and no
     * easyAccessToken it opens the browser. When self is true, an easyAccessToken, or else a list
     * of exactly one token, is exchanged silently. Every other case goes to the SSO page. For
     * example, two tokens with self=true lead to launchSSOLogin, and forceManualLogin=true with
     * one token and self=true still exchanges that token.
     */
    private void requestLogin(boolean self, boolean forceManualLogin) {
        // With no arguments the method does nothing.
        if (getArguments() != null) {
            List<OIDCToken> tokenList = getArguments().getParcelableArrayList("idToken");
            String clientToken = getArguments().getString("clientToken");
            String easyAccessToken = getArguments().getString("easyAccessToken");
            boolean reauth = getArguments().getBoolean("reauth");
            // Token values are logged only as "***" or an empty string.
            Log.d(TAG, "requestLogin, tokenList: " + tokenList + ", clientToken: " + (TextUtils.isEmpty(clientToken) ? "" : "***") + ", autoLogin: " + self + ", easyAccessToken: " + (TextUtils.isEmpty(easyAccessToken) ? "" : "***") + ", reauth: " + reauth + ", forceManualLogin: " + forceManualLogin);
            // forceManualLogin makes the token list count as empty here, but a non-empty
            // clientToken or easyAccessToken still keeps the flow off the browser page.
            // clientToken is only checked for emptiness in this method.
            if ((tokenList == null || tokenList.isEmpty() || forceManualLogin) && TextUtils.isEmpty(clientToken) && TextUtils.isEmpty(easyAccessToken)) {
                goToLoginPage();
            } else {
                if (!TextUtils.isEmpty(easyAccessToken) && self) {
                    tokenExchange(easyAccessToken);
                } else if (tokenList != null && tokenList.size() == 1 && self) {
                    tokenExchange(tokenList.get(0).accessToken);
                } else {
                    launchSSOLogin(tokenList);
                }
            }
        }
    }

    /**
     * Starts the authorization request, ending the current session first if already authorized.
     */
    public void goToLoginPage() {
        Log.d(TAG, "goToLoginPage: " + activity);
        // The callback runs at once when the configuration is cached. Otherwise it runs later on
        // the handler's thread, and only if the fragment is still added.
        fetchAuthConfig((serviceConfiguration, ex) -> {
            if (mStateManager.getCurrent().isAuthorized()) {
                // Already authorized: end the session first.
                startEndSession(serviceConfiguration, SIGN_OUT_FIRST);
            } else {
                // Not authorized, so the browser authorization request can start.
                obtainAuthCode(serviceConfiguration);
            }
        });
    }

    /**
     * Builds an authorization-code request with this app's client id and redirect, plus a JSON
     * login hint that passes flow options to the server.
     */
    private void obtainAuthCode(AuthorizationServiceConfiguration serviceConfiguration) {
        // offline_access asks for a refresh token along with the OIDC identity scopes.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration, CLIENT_ID, ResponseTypeValues.CODE, CALLBACK_URI).setScope("email profile openid offline_access");
        JsonObject loginHint = new JsonObject();
        if (getArguments().getBoolean("createAccount")) {
            loginHint.addProperty("default_page", "sign_up");
        }

        // "default_page" is one key, so when both createAccount and reauth are set the later
        // "re_auth" replaces "sign_up". Reauth also sends the stored consumer account id as
        // "caid".
        if (getArguments().getBoolean("reauth")) {
            loginHint.addProperty("default_page", "re_auth");
            loginHint.addProperty("caid", preferenceHelper.getConsumerAccountID());
        }

        loginHint.addProperty("login_flow_id", "iap_signup_pwp");

        // Only JP builds coming from page 119 forward the stored safety-net token. The stored
        // safety-net preferences are cleared whether or not a token was present, so the token is
        // sent at most once.
        if (GlobalConstraints.isJPBuild() && mFromPage == 119) {
            Log.d(TAG, "auto login from safetyNetMode");
            String token = preferenceHelper.getSafetyNetToken();
            if (!TextUtils.isEmpty(token)) {
                loginHint.addProperty("safetynet_token", token);
            }

            preferenceHelper.clearSafetyNetPreferences();
        }
        builder.setLoginHint(loginHint.toString());
        Log.d(TAG, "loginHint = " + loginHint);
        // A fresh service for this flow; the previous one is disposed first.
        recreateAuthorizationService();
        Intent intent = mAuthService.getAuthorizationRequestIntent(builder.build());
        // startActivityForResult on a fragment that is not attached throws IllegalStateException,
        // so the request and the start event are skipped in that case.
        if (intent != null && isAdded()) {
            startActivityForResult(intent, AUTH_REQ);
            sendStartSignInEvent();
        }
    }

    /**
     * Handles the result of the authorization flow.
     */
    private void processAuthResponse(ActivityResult activityResult) {
        // Only an OK result with data can carry an authorization response.
        int resultCode = activityResult.getResultCode();
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Intent intent = activityResult.getData();
        if (null != intent) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            // The state manager records both the response and the error before either one is acted
            // on.
            mStateManager.updateAfterAuthorization(response, ex);

            // On an error the user gets the fail event and the error dialog, and no token request
            // is made.
            if (null != ex) {
                Log.e(TAG, "onActivityResult: ", ex);
                sendSignInFailEvent();
                showOIDCErrorDialog(ex);
                return;
            }

            if (response != null) {
                // AppAuth builds the code-for-token request from the original authorization
                // request, including its code verifier.
                performTokenRequest(response.createTokenExchangeRequest());
            }
        }
    }

    /**
     * Decodes the JWT payload on the device and reads the email, ConsumerAccountID and Signature
     * claims. A malformed token makes the JWT constructor throw. The email is saved as the account
     * before the credential job is queued.
     */
    public void loginWithToken(@NonNull String token) {
        JWT jwt = new JWT(token);
        Claim email = jwt.getClaim("email");
        Claim consumerAccountID = jwt.getClaim("ConsumerAccountID");
        Claim signature = jwt.getClaim("Signature");
        preferenceHelper.setAccount(email.asString());
        // The job's outcome comes back through the receiver, and the progress dialog stays up
        // until a handler there hides it.
        JobIdManager.addJobId(this, njm.startCreateCredentialWithoutToken(false, consumerAccountID.asString(), signature.asString()));
        ProgressDialogUtil.showProgressDlg(activity);
    }

    /**
     * Disposes the previous instance before replacing it, and builds the new one on the
     * application context so the service does not hold the activity.
     */
    private void recreateAuthorizationService() {
        if (mAuthService != null) {
            Log.i(TAG, "Discarding existing AuthService instance");
            mAuthService.dispose();
        }
        mAuthService = new AuthorizationService(activity.getApplicationContext());
    }

    private void initNetworkCbReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action;
                // hashCode here belongs to the anonymous receiver, not to the fragment logged in
                // onCreate.
                Log.d(TAG, Integer.toHexString(hashCode()) + " onReceive: " + intent);
                action = intent.getAction();

                // Broadcasts for job ids that are not registered to this fragment are ignored, so
                // the handlers below only see this instance's jobs.
                if (!JobIdManager.isResponseFrom(LoginOIDC.this, intent)) {
                    return;
                }

                // Access-token success: queue the account-info query with the current OIDC access
                // token. Unless from_page is 112, also queue the transferable-license query. A
                // pending purchase leads to license creation. Then telemetry is sent and the
                // login-success broadcast goes out with from_page.
                if ("com.pelsavio.GenerateAccessTokenRequest.succ".equals(action)) {
                    JobIdManager.addJobId(LoginOIDC.this, njm.QueryAccountInfoByConsumerAccountID(false, preferenceHelper.getConsumerAccountID(), mStateManager.getCurrent().getAccessToken()));
                    if (mFromPage != 112) {
                        JobIdManager.addJobId(LoginOIDC.this, njm.QueryTransferLicensesbyCAID(false, preferenceHelper.getConsumerAccountID()));
                    }

                    // A purchase counts as pending only when both the original JSON and the
                    // transaction id are non-empty.
                    if (!TextUtils.isEmpty(preferenceHelper.getOriginalJson()) && !TextUtils.isEmpty(preferenceHelper.getPurchaseTransactionID())) {
                        preferenceHelper.setupAccountCompeted(true);
                        Log.d(TAG, "After sign in success, call create license request");
                        JobIdManager.addJobId(LoginOIDC.this, LicenseManager.createLicense(getContext(), preferenceHelper.getOriginalJson(), preferenceHelper.getPurchaseTransactionID()));
                    }

                    String utmSource = Utils.getUtmSource(context);
                    new TelemetryCollector.ParamBuilder(context, "app", "sign_in").setBasicInfo().addAdditionalInfo("Source", utmSource).setGuid(PreferenceHelper.getInstance(context).uid()).send();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", "success");
                    bundle.putBoolean("auto_sign_in", autoAction);
                    bundle.putString("source", utmSource);
                    EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);

                    Intent loginSuccess = new Intent("com.tmmssuite.consumer.login.success");
                    loginSuccess.putExtra("from_page", mFromPage);
                    activity.sendBroadcast(loginSuccess);
                } else if ("com.pelsavio.GenerateAccessTokenRequest.erro".equals(action)) {
                    Log.e(TAG, "receive ServiceConfig.JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT");
                    ProgressDialogUtil.dismissProgressDlg();
                    JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                    if (null == jobResult) {
                        return;
                    }
                    // The cast unboxes the result, so it has to hold an Integer.
                    int errId = (int) jobResult.result;
                    Log.e(TAG, "err:" + errId);
                    // toastId stays -1 in the dialog branches, so only the fallback branch shows a
                    // toast.
                    int toastId = -1;
                    if (errId == 1001) {
                        showDialog(INTERNET_UNAVAILABLE);
                    } else if (errId == 403) {
                        showDialog(PASSWORD_ACCOUNT_ERROR);
                    } else if (errId == 95000630) {
                        showDialog(DIALOG_NOT_SUPPORT_VOA_ACCOUNT);
                    } else if (errId == 95000606 || errId == 95000518 || errId == 95000519) {
                        showDialog(DIALOG_EOL_ERROR);
                    } else if (errId == 1012) {
                        showDialog(DIALOG_SSL_PINNING_ERROR);
                    } else {
                        AutoFeedbackModule.getInstance().sendFeedbackWithType("Account");
                        toastId = R.string.normal_error;
                    }

                    if (toastId > 0) {
                        Toast.makeText(activity, activity.getString(toastId), Toast.LENGTH_LONG).show();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("result", "fail");
                    bundle.putBoolean("auto_sign_in", autoAction);
                    bundle.putString("source", Utils.getUtmSource(context));
                    EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);
                } else if ("com.pelsavio.QueryTransferLicensesByCAID.succ".equals(action)) {
                    boolean isTransferable = njm.isTranserable();
                    boolean autoFind = njm.isAutoFindSeat();
                    PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
                    boolean haveAvailableSeat = preferenceHelper.HaveAvalibleSeat();
                    // The license-change flag is cleared once this result has arrived.
                    if (preferenceHelper.getLicenseChange()) {
                        preferenceHelper.setLicenseChange(false);
                    }

                    Log.d(TAG, "isTransferable: " + isTransferable + ", autoFind: " + autoFind + ", haveAvailable: " + haveAvailableSeat);
                    if (njm.isUnexpiredFullLicense()) {
                        ProgressDialogUtil.dismissProgressDlg();
                        Log.d(TAG, "this account has full license, go to main UI direclty");
                        launchMainUIAndShowUpdatedToast();
                    } else if (!isTransferable) {
                        launchMainUIAndShowUpdatedToast();
                        ProgressDialogUtil.dismissProgressDlg();
                    } else {
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if (autoFind) {
                            Log.d(TAG, "auto find seat");
                            if (null == jobResult) {
                                ProgressDialogUtil.dismissProgressDlg();
                                showDialog(INTERNET_UNAVAILABLE);
                                return;
                            }
                            try {
                                // Only element 0 is used. For "[{A},{B}]" license A's id is taken.
                                // An empty array makes getJSONObject(0) throw JSONException, which
                                // shows the connection dialog.
                                JSONObject jsonOject = (new JSONArray((String) jobResult.result)).getJSONObject(0);
                                NetworkJobManager.LicenseObject licenseObj = new NetworkJobManager.LicenseObject(jsonOject);
                                JobIdManager.addJobId(LoginOIDC.this, njm.UseFullLicenseOnSeatRequest(false, licenseObj.license_id));
                            } catch (JSONException ex) {
                                ProgressDialogUtil.dismissProgressDlg();
                                Log.e(TAG, "json err: " + ex.getMessage());
                                showDialog(INTERNET_UNAVAILABLE);
                            }
                        } else {
                            ProgressDialogUtil.dismissProgressDlg();
                            if (null == jobResult) {
                                showDialog(INTERNET_UNAVAILABLE);
                                return;
                            }
                            Log.d(TAG, "show transfer dialog, available seat: " + haveAvailableSeat);
                            showTransferLicenseDialog(haveAvailableSeat, (String) jobResult.result);
                        }
                    }
                } else if ("com.pelsavio.QueryTransferLicensesByCAID.erro".equals(action)) {
                    // A failed transfer query only hides the progress dialog and leaves the user
                    // on the current screen.
                    ProgressDialogUtil.dismissProgressDlg();
                } else if ("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ".equals(action) || ("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro".equals(action))) {
                    boolean isSuccess = "com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ".equals(action);

                    Bundle bundle = new Bundle();
                    bundle.putString("result", isSuccess ? "success" : "fail");
                    EventHelper.getInstanse().sendEvent("EV_Settings_SignOut", bundle);

                    preferenceHelper.clearUserAccountLicense();
                    JobIdManager.addJobId(LoginOIDC.this, njm.startRegisterSeat(false));
                    // The VPN status is read asynchronously. When the state is not off, the
                    // service gets command code 3 in its command extra.
                    YamatoCloudVPN.getStatus(Global.get(AppKeys.KeyAppContext), (result, state) -> {
                        if (!state.isOff()) {
                            Intent vpnStopIntent = new Intent(Global.get(AppKeys.KeyAppContext), YamatoCloudVpnService.class);
                            Bundle vpnBundle = new Bundle();
                            vpnBundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);
                            vpnStopIntent.putExtras(vpnBundle);
                            activity.startService(vpnStopIntent);
                            Log.d(TAG, "STOP VPN SERVICE");
                        }
                    });
                } else if ("com.pelsavio.RegisterSeatRequest.succ".equals(action)) {
                    // Seat registration after sign-out succeeded: announce the logout and close
                    // the host if it is LoginOIDCActivity.
                    ProgressDialogUtil.dismissProgressDlg();
                    Intent sendIntent = new Intent("com.pelsavio.wifiprotection.logout.success");
                    activity.sendBroadcast(sendIntent);
                    finishLoginActivity();
                } else if ("com.pelsavio.RegisterSeatRequest.erro".equals(action)) {
                    Log.e(TAG, "acquire trail license failed, after sign out user account successfully.");
                    ProgressDialogUtil.dismissProgressDlg();
                    // finishAffinity closes every activity in this task, not just the host.
                    activity.finishAffinity();
                } else if ("com.pelsavio.GetCredentialByClienToken.succ".equals(action)) {
                    JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                    if (null != jobResult) {
                        String result = (String) jobResult.result;
                        Log.d(TAG, "SSOList: " + result);
                        List<CredentialAccount> accountList = Utils.parseJsonToList(result, CredentialAccount.class);
                        if (accountList.size() > 0) {
                            SharedFileControl.setCredentiaList(result);
                            SharedFileControl.setEasyActivation("");
                        }
                        if (getArguments().getBoolean("autoAction", false) && accountList.size() == 1) {
                            CredentialAccount account = accountList.get(0);
                            String email = account.accountInfo.email;
                            String credentialId = account.credentialId;
                            caid = account.caid;
                            if (!TextUtils.isEmpty(email) && email.equals(njm.prefillEmail()) && !TextUtils.isEmpty(credentialId) && !TextUtils.isEmpty(caid)) {
                                JobIdManager.addJobId(LoginOIDC.this, njm.SigninTrialLicense(false, caid));
                                return;
                            }
                        }

                        ProgressDialogUtil.dismissProgressDlg();
                        launchSSOLogin(getArguments().getParcelableArrayList("idToken"));
                    }
                } else if ("com.pelsavio.GetCredentialByClienToken.erro".equals(action)) {
                    // Failure falls back to the SSO page with whatever tokens were passed.
                    ProgressDialogUtil.dismissProgressDlg();
                    launchSSOLogin(getArguments().getParcelableArrayList("idToken"));
                } else if (action.equals("com.pelsavio.UseFullLicenseOnSeatRequest.succ") || action.equals("com.pelsavio.UseFullLicenseOnSeatRequest.erro")) {
                    // Only success sends take_seat telemetry; both results then go to the main UI.
                    if (action.equals("com.pelsavio.UseFullLicenseOnSeatRequest.succ")) {
                        new TelemetryCollector.ParamBuilder(activity, "app", "take_seat").setBasicInfo().addAdditionalInfo("Source", Utils.getUtmSource(activity)).setGuid(PreferenceHelper.getInstance(context).uid()).send();
                    }
                    ProgressDialogUtil.dismissProgressDlg();
                    launchMainUIAndShowUpdatedToast();
                } else if ("com.pelsavio.SignInTrialLicenseRequest.succ".equals(action)) {
                    preferenceHelper.setAccount(preferenceHelper.preEmail());
                    new TelemetryCollector.ParamBuilder(context, "app", "sign_in").setBasicInfo().addAdditionalInfo("Source", Utils.getUtmSource(activity)).setGuid(PreferenceHelper.getInstance(context).uid()).send();
                    if (mFromPage != 112) {
                        JobIdManager.addJobId(LoginOIDC.this, njm.QueryTransferLicensesbyCAID(false, preferenceHelper.getConsumerAccountID()));
                    }

                    if (!TextUtils.isEmpty(preferenceHelper.getOriginalJson()) && !TextUtils.isEmpty(preferenceHelper.getPurchaseTransactionID())) {
                        preferenceHelper.setupAccountCompeted(true);
                        Log.d(TAG, "After sign in success, call create license request");
                        JobIdManager.addJobId(LoginOIDC.this, LicenseManager.createLicense(getContext(), preferenceHelper.getOriginalJson(), preferenceHelper.getPurchaseTransactionID()));
                    }
                } else if ("com.pelsavio.SignInTrialLicenseRequest.erro".equals(action)) {
                    ProgressDialogUtil.dismissProgressDlg();
                    launchSSOLogin(getArguments().getParcelableArrayList("idToken"));
                } else if ("com.pelsavio.QueryAccountInfoByConsumerAccountID.succ".equals(action)) {
                    JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                    if (null == jobResult) {
                        return;
                    }
                    JsonObject res = new Gson().fromJson((String) jobResult.result, JsonObject.class);
                    // Gson parses the job's string result into a JSON tree.
                    String email = res.get("email").getAsString();
                    if (!TextUtils.isEmpty(email)) {
                        NetworkJobManager njm = NetworkJobManager.getInstance(context);
                        njm.setAccount(email);
                    }

                    String phone = "";
                    if (res.has("passwordless_sms_phone_number")) {
                        phone = res.get("passwordless_sms_phone_number").getAsString();
                    }
                    if (!TextUtils.isEmpty(phone)) {
                        PreferenceHelper.getInstance(context).setPhone(phone);
                    }

                    showLoginToast();
                }
            }
        };
    }

    private void launchMainUIAndShowUpdatedToast() {
        launchMainUIAndShowUpdatedToast(false);
    }

    /**
     * The first successful entry marks the EULA accepted and records the first-login time if it is
     * still -1.
     */
    private void launchMainUIAndShowUpdatedToast(boolean directLaunch) {
        if (!preferenceHelper.getEulaAccepted()) {
            preferenceHelper.setEulaAccepted(true);
            if (SharedFileControl.getFirstLogTime() == -1) {
                SharedFileControl.setFirstLogTime(new Date().getTime());
            }
        }

        // Page 117 tells other screens to close their EULA flow, unless the host is itself the
        // EULA activity.
        if (mFromPage == 117 && !(activity instanceof EulaAgreementActivity)) {
            Intent intent = new Intent("com.pelsavio.wifiprotection.EULA_FINISH");
            activity.sendBroadcast(intent);
        }

        // Chooses the target: page 119 always goes to the main screen. directLaunch, an unexpired
        // full license, or any page other than 117 and 106 also go there. Otherwise
        // ExtendProtection opens. For example, page 106 without a full license and without
        // directLaunch opens ExtendProtection.
        boolean hasFullLicense = njm.isUnexpiredFullLicense();
        Intent intent = new Intent();
        if (mFromPage == 119) {
            intent.setClass(activity, TMPWPMainActivity.class);
        } else if (directLaunch || hasFullLicense || !(mFromPage == 117 || mFromPage == 106)) {
            intent.setClass(activity, TMPWPMainActivity.class);
        } else {
            intent.setClass(activity, ExtendProtection.class);
        }

        activity.startActivity(intent);

        // Page 106 without a full license keeps the host activity open under the new screen; every
        // other case finishes it.
        if (mFromPage == 106 && !hasFullLicense) {
            return;
        }

        activity.finish();
    }

    /**
     * Passes the raw transfer-list JSON and from_page on to the transfer screen, then closes the
     * login host.
     */
    private void launchTransferPage(String json) {
        Intent intent = new Intent(activity, TransferLicenseList.class);
        intent.putExtra("from_page", mFromPage);
        intent.putExtra("transfer_list", json);
        startActivity(intent);

        finishLoginActivity();
    }

    private void launchSSOLogin(List<OIDCToken> oidcTokens) {
        // Falls back to the browser only when no tokens were passed and no credential list is
        // stored. An empty but non-null list still opens the SSO page.
        if (oidcTokens == null && TextUtils.isEmpty(SharedFileControl.getCredentiaList())) {
            goToLoginPage();
        } else {
            Intent intent = new Intent(activity, SsoLoginPage.class);
            intent.putExtra("from_page", mFromPage);
            if (oidcTokens != null) {
                // Copied into an ArrayList because putParcelableArrayListExtra needs that type.
                ArrayList<OIDCToken> tokens = new ArrayList<>(oidcTokens);
                intent.putParcelableArrayListExtra("oidc_tokens", tokens);
            }

            // The reauth flag goes to the SSO page so that it continues the same mode.
            intent.putExtra("reauth", requireArguments().getBoolean("reauth"));
            startActivity(intent);

            finishLoginActivity();
        }
    }

    private void showLoginToast() {
        Log.d(TAG, "showLoginToast");
        // Skipped when not logged in or not attached, because getString and the activity are used
        // below.
        if (!njm.isLogin() || !isAdded()) {
            return;
        }

        final View toast = View.inflate(activity, R.layout.toast_signed_in, null);
        // The toast appears 800 ms later and is skipped if the fragment has left by then. The
        // page-view telemetry below is sent straight away either way.
        new Handler().postDelayed(() -> {
            Log.d(TAG, "showLoginToast 2");
            if (isAdded()) {
                ToastUtils.make().setDurationIsLong(true).show(toast, getString(R.string.signed_in_with_account, preferenceHelper.getLoginAccountToast()));
            }
        }, 800);

        new TelemetryCollector.ParamBuilder(activity, "sign_in_toast", "page_view").setBasicInfo().addAdditionalInfo("Source", Utils.getUtmSource(activity)).send();
    }

    private void showOIDCErrorDialog(AuthorizationException ex) {
        // Appends the cause's message when the exception has a cause, and otherwise only the
        // generic text.
        String msg = getString(R.string.server_unavailable_msg) + " " + (ex.getCause() != null ? ex.getCause().getMessage() : "");
        new AlertDialog.Builder(activity).setTitle(R.string.server_eol_title).setMessage(msg).setCancelable(true).setPositiveButton(R.string.ok, (dlg, which) -> dlg.dismiss()).create().show();
    }

    private void showTransferLicenseDialog(boolean haveAvalibleSeat, String json) {

        // With a free seat the dialog offers Next, which opens the transfer list, or Cancel. Back
        // behaves like Cancel.
        if (haveAvalibleSeat) {
            new AlertDialog.Builder(activity).setTitle(R.string.available_license_popup_title).setMessage(R.string.available_license_popup_content).setCancelable(true).setPositiveButton(R.string.next, (dlg, which) -> {
                Bundle bundle = new Bundle();
                bundle.putString("event_name", "show_transfer_UI");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                launchTransferPage(json);
                dlg.dismiss();
            }).setNegativeButton(R.string.cancel_button, (dlg, which) -> {
                Bundle bundle = new Bundle();
                bundle.putString("event_name", "cancel_transfer_from_UI");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                dlg.dismiss();
                // onTransferCancelled returns true when the owner has handled the cancel. A false
                // return, or having no callbacks, falls back to the main UI.
                if (callbacks != null) {
                    if (!callbacks.onTransferCancelled()) {
                        launchMainUIAndShowUpdatedToast();
                    }
                } else {
                    launchMainUIAndShowUpdatedToast();
                }
            }).setOnKeyListener((dlg1, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Bundle bundle = new Bundle();
                    bundle.putString("event_name", "cancel_transfer_from_UI");
                    EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                    dlg1.dismiss();
                    if (callbacks != null) {
                        if (!callbacks.onTransferCancelled()) {
                            launchMainUIAndShowUpdatedToast();
                        }
                    } else {
                        launchMainUIAndShowUpdatedToast();
                    }
                }
                return true;
            }).create().show();
        } else {
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_no_available_seat, null);
            // Without a free seat, cancelling goes to the main UI with directLaunch=true, which
            // forces the main screen even from pages 117 and 106.
            final Dialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.no_available_seat_title).setView(dialogView).setCancelable(true).setOnCancelListener(dlg -> launchMainUIAndShowUpdatedToast(true)).create();
            dialog.show();

            dialogView.findViewById(R.id.btn_manage_subs).setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("event_name", "show_transfer_UI");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", bundle);
                launchTransferPage(json);
                dialog.dismiss();
                finishLoginActivity();
            });

            // Buy opens ExtendProtection with the "oot" extra and closes the login host.
            dialogView.findViewById(R.id.btn_buy_subs).setOnClickListener(v -> {
                Intent intent = new Intent(activity, ExtendProtection.class);
                intent.putExtra("oot", true);
                startActivity(intent);
                dialog.dismiss();
                finishLoginActivity();
            });
        }
    }

    /**
     * The EOL and SSL cases share a case label. EOL builds its own dialog and breaks inside the
     * else, while the SSL case continues to the link dialog below.
     */
    private void showDialog(int id) {
        switch (id) {
            case PASSWORD_ACCOUNT_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.server_eol_title).setMessage(R.string.address_or_password_wrong).setCancelable(true).setPositiveButton(R.string.ok, (dlg, witch) -> dlg.dismiss());
                builder.create().show();
                break;
            case INTERNET_UNAVAILABLE:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setTitle(R.string.unable_contact_tm).setMessage(R.string.server_unavailable_msg).setPositiveButton(R.string.ok, (dlg, witch) -> dlg.dismiss());
                builder2.create().show();
                break;
            case DIALOG_EOL_ERROR:
            case DIALOG_SSL_PINNING_ERROR:
                LayoutInflater inflater = LayoutInflater.from(activity);
                String description = "";
                if (id == DIALOG_SSL_PINNING_ERROR) {
                    // The SSL case also sends auto-feedback of type "SSLBump" before the dialog is
                    // built.
                    AutoFeedbackModule.getInstance().sendFeedbackWithType("SSLBump");
                } else {
                    View eolView = inflater.inflate(R.layout.ikb_dialog_message, null);
                    ((TextView) eolView.findViewById(R.id.tv_dialog_message)).setText(R.string.server_eol_desc);
                    ((SupportDetailLink) eolView.findViewById(R.id.ikb_support_link)).setSupportURL(IKBConst.generateIKBUrl(activity, "Support", "Community"));
                    new AlertDialog.Builder(activity).setTitle(R.string.server_eol_title).setView(eolView).setCancelable(true).setPositiveButton(R.string.ok, (dlg, witch) -> dlg.dismiss()).create().show();
                    break;
                }

                // The locale string is mapped by LangMapping and formatted with the pid into the
                // ssl_validate_url template. The resulting HTML description gets clickable links
                // through LinkMovementMethod.
                String language = activity.getResources().getConfiguration().locale.toString();
                String url = String.format(activity.getString(R.string.ssl_validate_url), preferenceHelper.pid(), LangMapping.getMapLang(language));

                View messageView = inflater.inflate(R.layout.message_link_dialog, null);
                TextView textview = messageView.findViewById(R.id.tv_dialog_message);
                textview.setMovementMethod(LinkMovementMethod.getInstance());
                description = activity.getString(R.string.ssl_pinning_error_dialog_desc, url);
                textview.setText(Html.fromHtml(description));

                new AlertDialog.Builder(activity).setTitle(R.string.ssl_pinning_error_dialog_title).setView(messageView).setCancelable(true).setPositiveButton(R.string.ok, (dlg, witch) -> dlg.dismiss()).create().show();
                break;
            case DIALOG_NOT_SUPPORT_VOA_ACCOUNT: {
                LayoutInflater inflater2 = LayoutInflater.from(activity);
                View warningView = inflater2.inflate(R.layout.ikb_dialog_message, null);
                ((TextView) warningView.findViewById(R.id.tv_dialog_message)).setText(R.string.could_not_sign_in_account);
                SupportDetailLink supportDetailLink = warningView.findViewById(R.id.ikb_support_link);
                // The support URL is built with the code "95000630", the same error code that
                // selects this dialog.
                String supportURL = MoreDetailsUtil.geneMoreDetailsUrl(activity, "VOAiKB", "95000630");
                supportDetailLink.setSupportURL(R.string.need_help, supportURL);
                new AlertDialog.Builder(activity).setTitle(R.string.server_eol_title).setView(warningView).setCancelable(true).setPositiveButton(R.string.ok, (dlg, witch) -> dlg.dismiss()).create().show();
                break;
            }
        }
    }

    /**
     * OAuth token exchange: the given access token is the subject, and a refresh token is
     * requested with the same scopes as the browser flow. The token is captured by the lambda, so
     * the request is built only after the discovery configuration is available.
     */
    public void tokenExchange(@NonNull String token) {
        Log.d(TAG, "tokenExchange");
        fetchAuthConfig((serviceConfiguration, ex) -> {
            Map<String, String> additionalParameters = new ArrayMap<>();
            additionalParameters.put("subject_token", token);
            additionalParameters.put("subject_token_type", "urn:ietf:params:oauth:token-type:access_token");
            additionalParameters.put("requested_token_type", "urn:ietf:params:oauth:token-type:refresh_token");

            TokenRequest tokenRequest = new TokenRequest.Builder(serviceConfiguration, CLIENT_ID).setGrantType("urn:ietf:params:oauth:grant-type:token-exchange").setScope("email profile openid offline_access").setAdditionalParameters(additionalParameters).build();

            // performTokenRequest uses mAuthService, so it is recreated first.
            recreateAuthorizationService();
            performTokenRequest(tokenRequest);
            sendStartSignInEvent();
        });
    }

    /**
     * Performs the given token request and signs in with the returned access token.
     */
    private void performTokenRequest(TokenRequest request) {
        // A response with an access token updates and persists the auth state, signs in with that
        // token and clears the stored easy-access token. An empty token counts as a failed
        // sign-in. With no response, an "invalid_token" error goes to onInvalidToken when
        // callbacks exist, and any other error shows the error dialog.
        mAuthService.performTokenRequest(request, (response, ex) -> {
            if (null != response) {
                Log.d(TAG, "access_token: " + Utils.formatAccessToken(activity, response.accessToken));
                // The state is updated before it is saved through SsoUtils, so the saved copy
                // holds the new tokens.
                mStateManager.updateAfterTokenResponse(response, ex);
                if (!TextUtils.isEmpty(response.accessToken)) {
                    SsoUtils.updateLocalOIDCAuthState(activity, mStateManager.getCurrent());
                    loginWithToken(response.accessToken);
                    SharedFileControl.setEasyAccessToken(null);
                } else {
                    Log.d(TAG, "token null");
                    ProgressDialogUtil.dismissProgressDlg();
                    sendSignInFailEvent();
                }
            } else {
                Log.d(TAG, "performTokenRequest: response null");
                if (null != ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    sendSignInFailEvent();
                    Log.d(TAG, String.format("1 ex.error: %s", ex.error));
                    if ("invalid_token".equals(ex.error) && callbacks != null) {
                        Log.d(TAG, String.format("2 ex.error: %s", ex.error));
                        callbacks.onInvalidToken();
                    } else {
                        showOIDCErrorDialog(ex);
                    }
                }

                // Hidden whether or not an exception came with the null response.
                ProgressDialogUtil.dismissProgressDlg();
            }
        });
        // Shown after the request is queued, while AppAuth delivers the response later through the
        // callback.
        ProgressDialogUtil.showProgressDlg(activity);
    }

    /**
     * A cached configuration calls back at once on the calling thread with a null exception.
     * Otherwise the issuer URI is the well-known URL string plus "/auth/realms/Consumer/", and
     * AppAuth fetches its discovery document. The result is posted through mHandler, which hides
     * the progress dialog, returns if the fragment is detached, and then either calls back or
     * shows the connection dialog. On failure the callback is never invoked.
     */
    private void fetchAuthConfig(AuthorizationServiceConfiguration.RetrieveConfigurationCallback callback) {
        if (authConfig == null) {
            mExecutor.submit(() -> {
                AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(getString(R.string.well_known_url) + "/auth/realms/Consumer/"), (serviceConfiguration, ex) -> {
                    if (ex != null || serviceConfiguration == null) {
                        Log.e(TAG, "failed to fetch configuration.", ex);
                    } else {
                        authConfig = serviceConfiguration;
                    }

                    mHandler.post(() -> {
                        ProgressDialogUtil.dismissProgressDlg();
                        if (!isAdded()) {
                            return;
                        }
                        if (serviceConfiguration != null) {
                            callback.onFetchConfigurationCompleted(serviceConfiguration, ex);
                        } else {
                            showDialog(INTERNET_UNAVAILABLE);
                        }
                    });
                });
            });
            // Shown while the fetch is pending and hidden in the posted continuation.
            ProgressDialogUtil.showProgressDlg(activity);
        } else {
            callback.onFetchConfigurationCompleted(authConfig, null);
        }
    }

    /**
     * Kept only in this field, not in the arguments bundle.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * onInvalidToken is called for an "invalid_token" token error. onTransferCancelled returns
     * whether the owner handled a cancelled transfer. onLoginCancelled is called for any non-OK
     * activity result.
     */
    public interface Callbacks {
        void onInvalidToken();

        boolean onTransferCancelled();

        void onLoginCancelled();
    }

    /**
     * Only the source page is required. The rest default to 0, false or null, and action 0 is
     * ACTION_LOGIN.
     */
    public static class Builder {
        private int from;
        private ArrayList<OIDCToken> idTokens;
        private String clientToken;
        private int action;
        private boolean autoAction;
        private String easyAccessToken;
        private boolean forceManualLogin;
        private Callbacks callbacks;
        private boolean createAccount;
        private boolean reAuth;

        public Builder(int from) {
            this.from = from;
        }

        public Builder setAction(int action) {
            this.action = action;
            return this;
        }

        public Builder setAutoAction(boolean autoAction) {
            this.autoAction = autoAction;
            return this;
        }

        public Builder setForceManualLogin(boolean manualLogin) {
            Log.d(TAG, "setForceManualLogin: " + manualLogin);
            this.forceManualLogin = manualLogin;
            return this;
        }

        /**
         * Copies the list, and a null list keeps the previous value.
         */
        public Builder setIdTokens(List<OIDCToken> tokens) {
            if (tokens != null) {
                idTokens = new ArrayList<>(tokens);
            }
            return this;
        }

        public Builder setClientToken(String clientToken) {
            this.clientToken = clientToken;
            return this;
        }

        public Builder setCallbacks(Callbacks callbacks) {
            Log.d(TAG, "setCallbacks");
            this.callbacks = callbacks;
            return this;
        }

        public Builder setCreateAccount(boolean createAccount) {
            this.createAccount = createAccount;
            return this;
        }

        public Builder setEasyAccessToken(String token) {
            this.easyAccessToken = token;
            return this;
        }

        public Builder setReAuth(boolean reAuth) {
            this.reAuth = reAuth;
            return this;
        }

        /**
         * The bundle keys are the ones that onCreate, requestLogin and obtainAuthCode read. Any
         * fragment tagged "oidc" is removed in the same transaction, so the new one replaces it.
         * commitAllowingStateLoss also commits after the state has been saved, and the commit runs
         * asynchronously, so onCreate has not run yet when this method returns.
         */
        public LoginOIDC build(FragmentManager manager) {
            Bundle bundle = new Bundle();
            bundle.putInt("from_page", from);
            bundle.putParcelableArrayList("idToken", idTokens);
            bundle.putString("clientToken", clientToken);
            bundle.putInt("action", action);
            bundle.putBoolean("autoAction", autoAction);
            bundle.putBoolean("createAccount", createAccount);
            bundle.putBoolean("reauth", reAuth);
            bundle.putString("easyAccessToken", easyAccessToken);
            bundle.putBoolean("forceManualLogin", forceManualLogin);
            Log.d(TAG, "from: " + from + ", idToken: " + idTokens + ", clientToken: " + (TextUtils.isEmpty(clientToken) ? "" : "***") + ", action: " + action + ", autoAction: " + autoAction + ", easyAccess: " + (TextUtils.isEmpty(easyAccessToken) ? "" : "***") + "forceManualLogin: " + forceManualLogin);
            String tag = "oidc";
            Fragment fragment = manager.findFragmentByTag(tag);
            FragmentTransaction ft = (fragment != null) ? manager.beginTransaction().remove(fragment) : manager.beginTransaction();
            LoginOIDC loginFragment = new LoginOIDC();
            loginFragment.setArguments(bundle);
            loginFragment.setCallbacks(callbacks);
            ft.add(loginFragment, tag).commitAllowingStateLoss();
            return loginFragment;
        }
    }

    private void sendSignInFailEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("result", "fail");
        bundle.putBoolean("auto_sign_in", autoAction);
        // Uses the application context from Global, so it still works when the fragment is
        // detached.
        bundle.putString("source", Utils.getUtmSource(Global.get(AppKeys.KeyAppContext)));
        EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);
    }

    public void sendStartSignInEvent() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("auto_sign_in", autoAction);
        bundle.putString("source", Utils.getUtmSource(Global.get(AppKeys.KeyAppContext)));
        EventHelper.getInstanse().sendEvent("EV_SignInStart", bundle);
    }

    /**
     * Only a LoginOIDCActivity host is finished; any other host stays open.
     */
    private void finishLoginActivity() {
        if (getActivity() instanceof LoginOIDCActivity) {
            getActivity().finish();
        }
    }

}
