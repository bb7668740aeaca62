/*
 * Runs the sign-in screen: it reads who launched it and either routes the launch (deep links,
 * landing page, main screen) or shows the email and password form. sign_in validates the input and
 * starts an asynchronous credential job on the NetworkJobManager, with or without a stored SSO
 * token, then shows a blocking progress dialog. Results come back as broadcasts to LoginReceiver:
 * a token success saves the account and chains a license query, and that query's result decides
 * between the main screen, taking a seat automatically, a license-transfer choice, or returning to
 * the calling page. mFromPage, the static mAccount, and the shared progress dialog carry state
 * between these steps, so the progress dialog must only be dismissed on the terminal branches.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.SettingPage.TransferLicenseList;
import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.ikb.IKBConst;
import com.pelsavio.ikb.SupportDetailLink;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.provider.SsoTokenMetaData;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.tmmssuite.encrypt.TMMSAesEncryption;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.MoreDetailsUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in activity; its dialogs are built through the legacy showDialog/onCreateDialog mechanism
 * keyed by the int ids below.
 */
public class Login extends ToolbarActivity {
    private static final String LOG_TAG = "Login";

    /**
     * onCreate matches this link on scheme and host only, so any path or query string on that host
     * is treated as easy activation.
     */
    private static final Uri LINK_EASY_ACTIVATION = Uri.parse("tmpwpela://easyactivation");
    /**
     * JP builds use a different scheme; unlike easy activation, onCreate also compares the path,
     * so only the exact main-page path matches.
     */
    private static final Uri LINK_MAIN_PAGE = Uri.parse(
            GlobalConstraints.isJPBuild() ? "tmpwpelajp://page/main" : "tmpwpela://page/main");

    EditText edt_account;
    EditText edt_password;
    Button btn_sign_in;
    Button btn_sign_in_sso;
    TextView btn_forget_password;
    TextView tv_account_err;
    TextView tv_password_err;
    TextView tv_create_account;
    /**
     * Value of the from_page extra, or -1 when absent. It picks the exit route in
     * goBackToOriginalPage, hides the create-account link, and steers the license branch: 113
     * skips transfer, 109 opens the transfer list directly, 117 reports a pre-sign-in event.
     */
    int mFromPage = -1;
    /**
     * Set in onCreate when SharedFileControl holds a non-empty credential list; it only controls
     * whether the SSO button is shown.
     */
    boolean mIsSSO = false;
    /**
     * Passed unchanged, together with mIsAKOverSeat, to the create-account page.
     */
    String inputAK;
    boolean mIsAKOverSeat = false;
    public static boolean POPUP_ENTEND_LICENSE = false;

    /**
     * Forwarded to the landing page as the need_customized extra.
     */
    private static boolean sShowCustomizedSplashPage = false;

    NetworkJobManager njm;
    ProgressDialog mPDialog;
    /**
     * Product id captured in onCreate before any license change, so the transfer-success event can
     * report the pid before and after the transfer.
     */
    String originalPid = "";
    /**
     * Static so that LoginReceiver can read the account typed in the last sign_in call; it is
     * written to preferences only after a token success.
     */
    static String mAccount;
    static String mPassword;

    // SSO
    public static String s_account = null;
    /**
     * Together with s_account, this acts as a one-shot handoff: onResume copies s_account into the
     * account field and clears this flag, but only when s_account is non-null.
     */
    public static boolean s_hasExistAccount = false;

    /**
     * Ids passed to showDialog; each has a matching case in onCreateDialog, and an id without a
     * case yields a null dialog.
     */
    private static final int PASSWORD_ACCOUNT_ERROR = 1015;
    private static final int INTENT_UNAVAILABLE = 1016;
    private static final int LOCAL_INTENT_UNAVAILABLE = 1017;

    private static final int SIGN_IN_PROMPT = 1018;
    private static final int TRANSFER_LICENSE_POPUP = 1019;
    private static final int AVAILABLE_LICENSE_POPUP = 1020;
    private static final int SIGN_IN_TIP_POPUP = 1021;
    private static final int DIALOG_OVER_SEAT_FOR_CESSP = 1030;
    private static final int DIALOG_NOT_SUPPORT_VOA_ACCOUNT = 1040;
    private static final int DIALOG_SSL_PINNING_ERROR = 1050;

    /**
     * Holds the last server error code that was routed to the EOL or SSL-pinning dialog; -1 until
     * one occurs.
     */
    public int eol_eos_type = -1;
    private static final int DIALOG_EOL_ERROR = 101;
    /**
     * Time of the last create-account success that was accepted; isIntervalTooShort compares
     * against it.
     */
    private long lastCreateSuccTime = 0;

    /**
     * Debounce check that returns true when less than 1000 ms have passed since the last accepted
     * call, and updates the timestamp only when it returns false. For example, the first call at
     * t=5000 returns false and records 5000; a call at 5400 returns true and leaves 5000; a call
     * at 6100 returns false and records 6100.
     */
    private boolean isIntervalTooShort() {
        long curTime = Calendar.getInstance().getTimeInMillis();
        if (curTime - lastCreateSuccTime < 1000) {
            return true;
        }
        lastCreateSuccTime = curTime;
        return false;
    }

    /**
     * The success broadcast carries from_page so that listeners can tell which flow finished; it
     * is sent before any navigation.
     */
    private void goBackToOriginalPage() {
        Intent i = new Intent("com.tmmssuite.consumer.login.success");
        i.putExtra("from_page", this.mFromPage);
        sendBroadcast(i);

        // These entry pages are sent back to the main screen with CLEAR_TOP, page 117 continues
        // the EULA flow, and any other value simply finishes, which reveals whatever activity
        // started the sign-in.
        if (this.mFromPage == 105 ||
                this.mFromPage == 115 ||
                this.mFromPage == 112 ||
                this.mFromPage == 113 ||
                this.mFromPage == 118) {
            Intent intent = new Intent(Login.this, TMPWPMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (this.mFromPage == 117) {
            goEulaNormalNext();
        }
        finish();
    }

    /**
     * The restart extra from the current intent is passed through so the landing page sees the
     * same flag this activity was launched with.
     */
    private void goToLandingPage(boolean showEula, boolean needCustomized) {
        Intent LandingIntent = new Intent();
        LandingIntent.setClass(this, LandingPage.class);
        LandingIntent.putExtra("need_show_eula", showEula);
        LandingIntent.putExtra("need_customized", needCustomized);
        LandingIntent.putExtra("restart", getIntent().getBooleanExtra("restart", false));
        startActivity(LandingIntent);
        finish();
    }

    /**
     * Records EULA acceptance only once: the flag, the first-log time (set only while it is still
     * the -1 sentinel) and the acceptance telemetry are all skipped when the EULA was already
     * accepted.
     */
    private void goEulaNormalNext() {
        if (!PreferenceHelper.getInstance(this).getEulaAccepted()) {
            PreferenceHelper.getInstance(this).setEulaAccepted(true);
            if (SharedFileControl.getFirstLogTime() == -1) {
                SharedFileControl.setFirstLogTime(new Date().getTime());
            }

            // telemetry for EULA acceptance
            new TelemetryCollector.ParamBuilder(Login.this,
                    "eula_page",
                    "accept_eula")
                    .setBasicInfo()
                    .send();
        }

        // Either branch finishes this activity; the intro branch also applies the right-slide
        // transition, which has to follow startActivity/finish to affect this switch.
        if (PreferenceHelper.getInstance(this).isIntroEnable()) {
            // Show intro page
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.animation_enter_right, R.anim.animation_exit_right);
        } else {
            Intent intent = new Intent(Login.this, TMPWPMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Succeeds only when a GUID can be generated; on failure it shows a long toast and onCreate
     * finishes. The locale, mapped language and model gathered below are used only for the debug
     * log.
     */
    private boolean initJobManager() {
        String guid = GUIDGenerate.guidGenerate(this);

        if (guid == null) {
            Log.e(LOG_TAG, "can not get guid, maybe WiFi is not available");
            showHint(R.string.can_not_get_guid, Toast.LENGTH_LONG);
            return false;
        }

        String local = getResources().getConfiguration().locale.toString();
        String mapLocal = LangMapping.getMapLang(local);
        String model = Build.MODEL;

        if (model != null) {
            try {
                // Round-trips the model name through UTF-8 bytes; UTF-8 is a charset every Java
                // platform must support, so the catch is not expected to run.
                model = new String(model.getBytes("UTF-8"), "UTF-8");
            } catch (UnsupportedEncodingException unsup) {
                unsup.printStackTrace();
            }
        }
        Log.d(LOG_TAG, ("guid:" + guid + ", local:" + local + ", maplocal:" + mapLocal + ", model:" + model));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumes the account handed over through the static fields, clearing the flag so the
        // value is applied only once.
        if (s_hasExistAccount) {
            if (s_account != null) {
                s_hasExistAccount = false;
                edt_account.setText(s_account);
            }
        }
        // Runs on every resume, so a prefilled account always moves focus to the password field.
        if (!"".equals(edt_account.getText().toString())) {
            edt_password.requestFocus();
        }
    }

    /**
     * Id returned by the credential job; the progress dialog's cancel listener passes it to
     * cancelLogin.
     */
    String mJobID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        // Runs before anything else so first-open analytics are recorded even when onCreate exits
        // early below.
        checkIsReinstall();
        mFromPage = getIntent().getIntExtra("from_page", -1);
        String credentialsFromSSO = SharedFileControl.getCredentiaList();
        // An empty or null credential list leaves SSO off.
        mIsSSO = !TextUtils.isEmpty(credentialsFromSSO);
        inputAK = getIntent().getStringExtra("input_ak");
        mIsAKOverSeat = getIntent().getBooleanExtra("isOverSeat", false);

        Uri linkURI = getIntent().getData();
        Log.d(LOG_TAG, String.format("mFromPage is %s, input AK is %s, AKOverSeat is %b, linkURI is %s",
                mFromPage, inputAK, mIsAKOverSeat, linkURI
        ));

        njm = NetworkJobManager.getInstance(this);
        // Both early exits happen before the layout or the receiver are set up, so the rest of the
        // class can assume njm is non-null.
        if (njm == null) {
            finish();
            return;
        } else if (!initJobManager()) {
            finish();
            return;
        }

        // -1 means no from_page extra: the activity was opened from the launcher or a deep link,
        // and routing happens before any view is created.
        if (mFromPage == -1) {

            // For easy activation, a non-empty access_token parameter wins; the encrypted p
            // parameter is used only when there is no token.
            if (linkURI != null &&
                    LINK_EASY_ACTIVATION.getScheme().equals(linkURI.getScheme()) &&
                    LINK_EASY_ACTIVATION.getHost().equals(linkURI.getHost())) {
                // DEEP_LINK_EASY_ACTIVATION
                String token = linkURI.getQueryParameter("access_token");
                String encryData = linkURI.getQueryParameter("p");
                if (!TextUtils.isEmpty(token)) {
                    SharedFileControl.setEasyAccessToken(token);
                } else if (!TextUtils.isEmpty(encryData)) {
                    String encryInfo = TMMSAesEncryption.decryptForAkPortal(encryData);
                    Log.d("Login", "easy activation data decrypted");
                    if (!TextUtils.isEmpty(encryInfo)) {
                        // Decrypted data is split on '&' (escaped for the regex), and at least two
                        // parts are needed to read the token and the account.
                        String encryArray[] = encryInfo.split("\\&");
                        if (encryArray.length > 1) {
                            // skip the fixed-length key prefixes
                            String AKToken = encryArray[0].substring(13);
                            String AKAccount = encryArray[1].substring(8);
                            Log.d("Login", "easy activation info parsed, AKAccount:" + AKAccount);

                            // Both values must be non-empty; the email is stored as the job
                            // manager's prefill email, which initData later reads to fill the
                            // account field.
                            if (!TextUtils.isEmpty(AKAccount) && !TextUtils.isEmpty(AKToken)) {
                                njm.setPrefillEmail(AKAccount);
                                SharedFileControl.setEasyActivation(AKToken);
                            }
                        }
                    }
                }
            } else if (linkURI != null &&
                    LINK_MAIN_PAGE.getScheme().equals(linkURI.getScheme()) &&
                    LINK_MAIN_PAGE.getHost().equals(linkURI.getHost()) &&
                    LINK_MAIN_PAGE.getPath().equals(linkURI.getPath())) {
                // DEEP_LINK_MAIN
                Log.d(LOG_TAG, "Deep link to main page detected: " + linkURI);
                // NEW_TASK with CLEAR_TOP brings up the main screen as the task's top activity,
                // and this activity finishes without showing the form.
                Intent i = new Intent(this, TMPWPMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                return;
            } else if (
                    linkURI != null && !TextUtils.isEmpty((linkURI.toString())) &&
                            (linkURI.toString().toLowerCase(Locale.ENGLISH).contains("goto=purchase")) &&
                            PreferenceHelper.getInstance(this).getEulaAccepted()) {
                Log.e(LOG_TAG, "deeplink go to purchase page");
                Intent intent = new Intent(this, ExtendProtection.class);
                startActivity(intent);
                finish();
                return;
            } else if (
                    linkURI != null && !TextUtils.isEmpty(linkURI.toString()) &&
                            (linkURI.toString().contains("qLo3") || linkURI.toString().contains("AvmB")) &&
                            PreferenceHelper.getInstance(this).getEulaAccepted()
            ) {
                Log.e(LOG_TAG, "deeplink go to purchase page");
                Intent intent = new Intent(this, ExtendProtection.class);
                startActivity(intent);
                finish();
                return;
            }

            Log.e(LOG_TAG, "mFromPage is -1, it means start from launcher");

            // Flags a US new user before the EULA is accepted; the locale string is uppercased
            // first, so for example en_US becomes EN_US and matches.
            if (!PreferenceHelper.getInstance(this).getEulaAccepted()) {
                String local = getResources().getConfiguration().locale.toString();
                if (local.toUpperCase().contains("US")) {
                    PreferenceHelper.getInstance(this).setIsUSNewUser(true);
                }
            }
            // When an existing task was brought to the front and this instance is not its root,
            // finishing leaves the user on the screen already on top of that task.
            if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // Resume mainUI if not creating a new instance of the same activity task
                finish();
                return;
            }
            // Shows the EULA on the landing page until it is accepted. finish() inside
            // goToLandingPage only schedules teardown, so the setup below still runs for this
            // instance.
            goToLandingPage(
                    !PreferenceHelper.getInstance(this).getEulaAccepted(),
                    sShowCustomizedSplashPage);
        }

        // Must be read before any sign-in or transfer so the transfer event can report the
        // original pid.
        originalPid = njm.pid();

        SharedFileControl.setContext(getApplicationContext());
        setContentView(R.layout.sign_in_5);
        initToolbar(R.id.toolbar);

        EventHelper.getInstanse().sendScreenName(this, "Sign In");
        // Forwards the oot and show_count extras (defaults false and -1) with the screen event.
        Bundle signInPromptBundle = new Bundle();
        signInPromptBundle.putBoolean("oot", getIntent().getBooleanExtra("oot", false));
        signInPromptBundle.putInt("show_count", getIntent().getIntExtra("show_count", -1));
        EventHelper.getInstanse().sendEvent("EV_Screen_SignIn", signInPromptBundle);

        // initData binds the views that setAllListener attaches listeners to, so it must run
        // first; the receiver is registered last, once the views exist.
        initData();
        setAllListener();
        registerReceiver();
    }

    /**
     * Binds the form, wires the show-password checkbox, and prefills the account: an email from
     * the job manager is tried first, then the last member email, and each must contain '@'; with
     * neither, focus stays on the account field.
     */
    private void initData() {

        btn_sign_in = (Button) findViewById(R.id.sign_in);
        btn_sign_in_sso = (Button) findViewById(R.id.sign_in_sso);
        edt_account = (EditText) findViewById(R.id.account);
        edt_password = (EditText) findViewById(R.id.password);
        edt_account.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        edt_password.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        CheckBox checkboxPwd = findViewById(R.id.checkbox_pwd);
        checkboxPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                togglePasswordVisibility(edt_password, isChecked);
            }
        });
        String tempeMail = njm.prefillEmail();
        String lastEmail = PreferenceHelper.getInstance(this).getMbrEmail();
        if (tempeMail != null && !tempeMail.equals("") && tempeMail.contains("@")) {
            edt_account.setText(tempeMail);
            edt_password.requestFocus();
        } else if (lastEmail != null && !lastEmail.equals("") && lastEmail.contains("@")) {
            edt_account.setText(lastEmail);
            edt_password.requestFocus();
        } else {
            edt_account.requestFocus();
        }


        // SSO sign-in is a separate activity launched with from_page 105; this screen stays open
        // under it.
        btn_sign_in_sso.setOnClickListener(v -> {
            Intent intent = new Intent(this, SsoLoginPage.class);
            intent.putExtra("from_page", 105);
            startActivity(intent);
        });
        btn_sign_in_sso.setVisibility(mIsSSO ? View.VISIBLE : View.GONE);

        btn_forget_password = (TextView) findViewById(R.id.forget_password);

        tv_create_account = (TextView) findViewById(R.id.create_account_textview);

        // Hide create account for these entry pages
        if ((mFromPage == 107 && !"".equals(njm.prefillEmail())) ||
                mFromPage == 109 ||
                mFromPage == 112 ||
                mFromPage == 113 ||
                mFromPage == 115) {
            tv_create_account.setVisibility(View.GONE);
        }

        if (mFromPage == 117) {
            tv_create_account.setVisibility(View.GONE);
        }

        tv_account_err = (TextView) findViewById(R.id.tv_account_error_hint);
        tv_password_err = (TextView) findViewById(R.id.tv_pwd_error_hint);

        edt_account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String tmpStr = ((EditText) v).getText().toString();
                tmpStr = tmpStr.replaceAll("\\s", "");
                edt_account.setText(tmpStr);
                if (!hasFocus) {
                    if (tmpStr.length() < 1) {
                        tv_account_err.setVisibility(View.VISIBLE);
                        tv_account_err.setText(R.string.account_required);
                    } else if (!isAccount(tmpStr)) {
                        tv_account_err.setVisibility(View.VISIBLE);
                        tv_account_err.setText(R.string.invalid_account);
                    } else {
                        tv_account_err.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean oot = intent.getBooleanExtra("oot", false);
        if (oot) {
            goBackToOriginalPage();
        }
    }

    /**
     * Subscribes to the results of the three network jobs in the sign-in chain and to the
     * create-account outcomes; registration goes through the helper on the application context,
     * and the filter also carries the package name as a category.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelsavio.GenerateAccessTokenRequest.succ");
        intentFilter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");
        intentFilter.addAction("com.pelsavio.QueryTransferLicensesByCAID.succ");
        intentFilter.addAction("com.pelsavio.QueryTransferLicensesByCAID.erro");
        intentFilter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
        intentFilter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.erro");
        intentFilter.addAction("com.tmmssuite.consumer.createaccount.success");
        intentFilter.addAction("com.tmmssuite.consumer.createaccount.net.error");

        intentFilter.addCategory(getPackageName());

        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), LoginReceiver, intentFilter, true);
    }

    private void unregisterReceiver() {
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), LoginReceiver);
        } catch (Exception exception) {
            Log.e(LOG_TAG, "unregister broadcast Receiver exception: " + exception);
        }
    }

    /**
     * Drives the post-submit flow: token result, then license query, then the optional seat use.
     * The progress dialog stays up between chained jobs and is dismissed on each final branch.
     */
    private BroadcastReceiver LoginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(LOG_TAG, "Login receive broadcast: " + action);

            if ("com.pelsavio.GenerateAccessTokenRequest.succ".equals(action)) {

                // A missing JobResult ends handling silently and leaves the progress dialog
                // showing.
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null) {
                    return;
                }
                NetworkJobManager.LicenseInformation Info = (NetworkJobManager.LicenseInformation) jr.result;
                Log.d(LOG_TAG, "login sucess:status:" + Info.licenseStatus +
                        " ,expireDate:" + Info.expireDate +
                        " ,bizType:" + Info.bizType +
                        " ,autoRenew:" + Info.autoRenew);

                // Page 117 reports success under a different event name from other entry pages.
                if (mFromPage == 117) {
                    Bundle bundle = new Bundle();
                    bundle.putString("result", "success");
                    EventHelper.getInstanse().sendEvent("EV_Pre_Sign_In", bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("result", "success");
                    EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);
                }
                Log.d(LOG_TAG, "from page is " + mFromPage);

                PreferenceHelper prefsHelper = PreferenceHelper.getInstance(Login.this);
                // Saves the account from the last sign_in; the password is not persisted here.
                prefsHelper.setAccount(mAccount);

                // Chains the transferable-license query for this consumer account; its success or
                // error broadcast continues the flow below.
                njm.QueryTransferLicensesbyCAID(false, prefsHelper.getConsumerAccountID());
            } else if ("com.pelsavio.GenerateAccessTokenRequest.erro".equals(action)) {
                Log.e(LOG_TAG, "receive ServiceConfig.JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT");
                JobResult jr = JobResult.getJobResult(intent.getExtras());
                if (jr == null) {
                    return;
                }

                // The job's error code picks the dialog: 1001 goes to the server-unavailable
                // dialog, 403 to the wrong address or password dialog, and the other listed codes
                // to their own dialogs.
                final int err = (Integer) jr.result;
                Log.e(LOG_TAG, "err:" + err);
                if (err == 1001) {
                    dismissProgressDlg();
                    showDialog(INTENT_UNAVAILABLE);
                } else if (err == 403) {
                    dismissProgressDlg();
                    showDialog(PASSWORD_ACCOUNT_ERROR);
                } else if ((err == 95000606 ||
                        err == 95000518 ||
                        err == 95000519)) {
                    // Three codes share the EOL dialog, and the code is kept in eol_eos_type.
                    eol_eos_type = err;
                    dismissProgressDlg();
                    showDialog(DIALOG_EOL_ERROR);
                } else if (err == 95000630) {
                    dismissProgressDlg();
                    showDialog(DIALOG_NOT_SUPPORT_VOA_ACCOUNT);
                } else if (err == 1012) {
                    // SSL validation failure is also reported as an EV_SignIn event before the
                    // pinning dialog is shown.
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "SSL_valiation_Failed");
                    EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);
                    eol_eos_type = err;
                    dismissProgressDlg();
                    showDialog(DIALOG_SSL_PINNING_ERROR);
                } else {
                    // Find reasons and send feedback if needed
                    AutoFeedbackModule.getInstance().sendFeedbackWithType("Account");

                    int resourceID = R.string.normal_error;

                    if (resourceID > 0) {
                        showHint(resourceID, Toast.LENGTH_LONG);
                    }

                    dismissProgressDlg();
                }
            } else if (intent.getAction().equals("com.pelsavio.QueryTransferLicensesByCAID.succ")) {
                dismissProgressDlg();
                Log.d(LOG_TAG, "from page is " + mFromPage);

                boolean isTransferable = njm.isTranserable();
                boolean isAutoFindSeat = njm.isAutoFindSeat();
                boolean haveAvailableSeat = PreferenceHelper.getInstance(Login.this).HaveAvalibleSeat();
                Log.d(LOG_TAG, "isTransferable: " + isTransferable + ", isAutoFindSeat: " + isAutoFindSeat
                        + ", haveAvailableSeat: " + haveAvailableSeat);

                Log.d(LOG_TAG, "Dismiss IAP notification now");
                // An unexpired full license skips every transfer step and goes to the main screen
                // with a subscription-updated toast.
                if (njm.isUnexpiredFullLicense()) {
                    Log.d(LOG_TAG, "this account has full license, go to main UI direclty");
                    gotoMainUIandShowUpdatedToast();
                } else {
                    // Transfer is never offered when sign-in came from page 113; that page, and
                    // any non-transferable result, goes back to the original page.
                    if (isTransferable && mFromPage != 113) {
                        if (isAutoFindSeat) {
                            Log.d(LOG_TAG, "auto find seat");
                            JobResult jr = JobResult.getJobResult(intent.getExtras());
                            if (jr == null) {
                                goBackToOriginalPage();
                                return;
                            }

                            // With auto-find-seat, the job result is a JSON array of licenses and
                            // the first entry's license_id is used to take a seat. An empty array
                            // makes getJSONObject(0) throw, which lands in the catch and returns
                            // to the original page.
                            String content = (String) (jr.result);
                            try {
                                JSONArray licenses = new JSONArray(content);
                                JSONObject jObject = licenses.getJSONObject(0);
                                NetworkJobManager.LicenseObject lObject = new NetworkJobManager.LicenseObject(jObject);

                                // The progress dialog is shown again because the seat request is
                                // another async job whose result arrives as a broadcast.
                                showProgressDlg();
                                njm.UseFullLicenseOnSeatRequest(false, lObject.license_id);
                            } catch (JSONException e) {
                                goBackToOriginalPage();
                                Log.e("Transfererror", "jsonerr" + e.getMessage());
                            }


                        } else if (!haveAvailableSeat) {
                            if (mFromPage != 109) {
                                Log.d(LOG_TAG, "Login -> show TRANSFER_LICENSE_POPUP");
                                showDialog(TRANSFER_LICENSE_POPUP);
                            } else {
                                Log.d(LOG_TAG, "Login -> goToTransferPage");
                                goToTransferPage();
                            }
                        } else {
                            if (mFromPage != 109) {
                                Log.d(LOG_TAG, "Login -> show AVAILABLE_LICENSE_POPUP");
                                showDialog(AVAILABLE_LICENSE_POPUP);
                            } else {
                                Log.d(LOG_TAG, "Login -> goToTransferPage");
                                goToTransferPage();
                            }
                        }
                    } else {
                        Log.d(LOG_TAG, "is not transferable , goBackToOriginalPage" + mFromPage);
                        goBackToOriginalPage();
                    }
                }
            } else if (intent.getAction().equals("com.pelsavio.QueryTransferLicensesByCAID.erro")) {
                // A failed license query does not block sign-in; the user still returns to the
                // original page.
                dismissProgressDlg();
                Log.d(LOG_TAG, "QUERY_TRANSFER_LICENSE_ERRO , goBackToOriginalPage" + mFromPage);
                goBackToOriginalPage();
            } else if (intent.getAction().equals("com.pelsavio.UseFullLicenseOnSeatRequest.succ")) {
                dismissProgressDlg();
                // After the seat request the job manager's pid is the new one, so the event
                // reports the change from originalPid to this value.
                String toPid = njm.pid();

                Bundle licenseTransferBundleOK = new Bundle();
                licenseTransferBundleOK.putString("event_name", "LicenseTransfer");
                licenseTransferBundleOK.putString("action", "Submit");
                licenseTransferBundleOK.putString("from_pid", originalPid);
                licenseTransferBundleOK.putString("to_pid", toPid);
                licenseTransferBundleOK.putString("event_value", "Success");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", licenseTransferBundleOK);

                goBackToOriginalPage();
            } else if (intent.getAction().equals("com.pelsavio.UseFullLicenseOnSeatRequest.erro")) {
                dismissProgressDlg();
                // On failure both from_pid and to_pid are the current pid.
                String toPid = njm.pid();

                Bundle licenseTransferBundleOK = new Bundle();
                licenseTransferBundleOK.putString("event_name", "LicenseTransfer");
                licenseTransferBundleOK.putString("action", "Submit");
                licenseTransferBundleOK.putString("from_pid", toPid);
                licenseTransferBundleOK.putString("to_pid", toPid);
                licenseTransferBundleOK.putString("event_value", "Fail");
                EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", licenseTransferBundleOK);
                goBackToOriginalPage();
            } else if ("com.tmmssuite.consumer.createaccount.net.error".equals(action)) {
                showDialog(INTENT_UNAVAILABLE);
            } else if ("com.tmmssuite.consumer.createaccount.success".equals(action)) {
                // Duplicate success broadcasts arriving within a second of an accepted one are
                // ignored, so finish runs once per burst.
                if (isIntervalTooShort()) {
                    return;
                }
                finish();
            }
        }
    };

    /**
     * Wires the sign-in button, the forgot-password link, Enter on the password field and the
     * create-account link.
     */
    private void setAllListener() {
        btn_sign_in.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sign_in();
            }
        });

        btn_forget_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Locale locale = getResources().getConfiguration().locale;
                String lang = LangMapping.getMapLang(locale.toString());

                String urlRoot = getResources().getString(R.string.forget_password_url);
                String emailPara = edt_account.getText().toString();
                // The URL resource is a format string that takes the mapped language first and the
                // typed account second.
                Uri uri = Uri.parse(String.format(urlRoot, lang, emailPara));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        edt_password.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press of Enter or D-pad center calls sign_in
                // once rather than on both down and up.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    sign_in();
                    // Returning true consumes the key so Enter does not reach the password field.
                    return true;
                }
                return false;
            }
        });

        tv_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first; otherwise the create-account page opens with the
                // entry page, input_ak, isOverSeat and product extras forwarded.
                if (!isNetAvailable(Login.this)) {
                    showDialog(LOCAL_INTENT_UNAVAILABLE);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(Login.this, CreateAccountBaseInfoPageActivity.class);
                    intent.putExtra("from_page", mFromPage);
                    intent.putExtra("input_ak", inputAK);
                    intent.putExtra("isOverSeat", mIsAKOverSeat);
                    intent.putExtra("productID", getIntent().getStringExtra("productID"));
                    intent.putExtra("productType", getIntent().getStringExtra("productType"));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Validates both fields before returning, so account and password errors can show together;
     * then checks connectivity, hides the keyboard, starts the credential job and shows the
     * progress dialog. Results arrive through LoginReceiver.
     */
    private void sign_in() {
        boolean inputErrorExist = false;

        mAccount = edt_account.getText().toString();
        mPassword = edt_password.getText().toString();

        // Whitespace is stripped from the account and written back, so the stored account has no
        // spaces.
        mAccount = mAccount.replaceAll("\\s", "");
        edt_account.setText(mAccount);
        if (mAccount.length() < 1) {
            inputErrorExist = true;
            tv_account_err.setVisibility(View.VISIBLE);
            tv_account_err.setText(R.string.account_required);
        } else if (!isAccount(mAccount)) {
            inputErrorExist = true;
            tv_account_err.setVisibility(View.VISIBLE);
            tv_account_err.setText(R.string.invalid_account);
        } else {
            tv_account_err.setVisibility(View.INVISIBLE);
        }

        if (mPassword.length() < 1) {
            inputErrorExist = true;
            tv_password_err.setVisibility(View.VISIBLE);
            // An empty password reuses the account_required text as its hint.
            tv_password_err.setText(R.string.account_required);
        } else if (!isPassword(mPassword)) {
            inputErrorExist = true;

            tv_password_err.setVisibility(View.VISIBLE);
            tv_password_err.setText(R.string.invalid_password);
        } else {
            tv_password_err.setVisibility(View.INVISIBLE);
        }

        if (inputErrorExist) {
            return; // input error exist
        } else if (!isNetAvailable(this)) {
            showDialog(LOCAL_INTENT_UNAVAILABLE);
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() can return null, so the keyboard call is wrapped and any failure
            // is ignored.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {}

        // Without a stored SSO token the job uses only account and password; otherwise the first
        // row's token is read from the token provider, decrypted with TmEncrypt, and passed along.
        if (!SsoUtils.isTokenExistSync(getApplicationContext())) {
            mJobID = njm.startCreateCredentialWithoutToken(false, mAccount, mPassword);
        } else {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            Cursor cursor = resolver.query(SsoTokenMetaData.CONTENT_URI, new String[]{"token"}, null, null, null);
            cursor.moveToFirst();
            Log.e("TMPWP", String.valueOf(cursor.getCount()));
            String encryToken = cursor.getString(cursor.getColumnIndex("token"));
            Log.e(LOG_TAG, "SSOToken found");

            mJobID = njm.startCreateCredentialWithToken(false, mAccount, mPassword, TmEncrypt.decryptStr(String.valueOf(encryToken)));

            cursor.close();
        }
        showProgressDlg();

    }

    /**
     * Reports connectivity as the active network's isConnected(); a missing connectivity service
     * or no active network counts as offline.
     */
    public boolean isNetAvailable(Context cxt) {
        ConnectivityManager manager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }
        NetworkInfo netWorkInfo = manager.getActiveNetworkInfo();
        if (null != netWorkInfo) {
            boolean network_status = netWorkInfo.isConnected();
            Log.w(LOG_TAG, "Netowrk status is " + network_status);
            return network_status;
        } else {
            return false;
        }
    }

    /**
     * Accepts 4 to 50 characters of any kind except line terminators. For example, "abc" fails and
     * "abcd" passes.
     */
    public static boolean isPassword(String password) {

        Pattern pattern = Pattern.compile("^.{4,50}$");
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    public static boolean isAccount(String account) {
        Pattern pattern = Pattern.compile("^([\\w\\-]+)([\\w\\.\\-]*)@([\\w\\-]+)\\.([\\w\\-]*)\\w+([-.]\\w+)*$");
        Matcher matcher = pattern.matcher(account);
        return matcher.matches();
    }

    private void showHint(int resourceID, int len) {

        // Uses the application context, so the toast can still show while this activity is
        // finishing.
        Toast.makeText(getApplicationContext(), getString(resourceID), len).show();
    }

    /**
     * Builds a new indeterminate, non-cancelable dialog on each call and replaces mPDialog, so
     * only the latest one can be dismissed through dismissProgressDlg.
     */
    private void showProgressDlg() {
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(false);
        // If the dialog is ever cancelled, the pending login job is cancelled and the activity
        // finishes.
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (njm != null) {
                    njm.cancelLogin(mJobID);
                }
                finish();
            }
        });
        // show() is guarded so that failing to attach the window (for example, while the activity
        // is finishing) does not crash.
        try {
            mPDialog.show();
        } catch (Exception exp) {

        }
    }

    private void dismissProgressDlg() {
        // Does nothing when no dialog is showing; mPDialog is cleared only after a successful
        // dismiss.
        if (mPDialog != null && mPDialog.isShowing()) {
            try {
                mPDialog.dismiss();
                mPDialog = null;
            } catch (Exception exp) {

            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // build the dialog
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = null;
        switch (id) {
            case TRANSFER_LICENSE_POPUP:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.transfer_license_popup_title)
                        .setMessage(R.string.transfer_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next,
                                (dialog1, which) -> {
                                    Bundle licenseTransferBundle = new Bundle();
                                    licenseTransferBundle.putString("event_name", "show_transfer_UI");
                                    EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", licenseTransferBundle);
                                    goToTransferPage();
                                    dialog1.dismiss();
                                })
                        .setNegativeButton(R.string.cancel_button,
                                (dialog1, which) -> {
                                    Bundle licenseTransferBundle = new Bundle();
                                    licenseTransferBundle.putString("event_name", "cancel_transfer_from_UI");
                                    EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", licenseTransferBundle);
                                    goBackToOriginalPage();
                                    dialog1.dismiss();
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    Bundle licenseTransferBundle = new Bundle();
                                    licenseTransferBundle.putString("event_name", "cancel_transfer_from_UI");
                                    EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", licenseTransferBundle);
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .create();
                break;
            case PASSWORD_ACCOUNT_ERROR:

                dialog = new AlertDialog.Builder(this).setTitle(R.string.server_eol_title)
                        .setMessage(R.string.address_or_password_wrong)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                (dialog1, which) -> {
                                    dialog1.dismiss();
                                }
                        )
                        .create();

                break;
            case DIALOG_NOT_SUPPORT_VOA_ACCOUNT:
                // Builds the message view with a help link whose URL is generated from a fixed
                // topic and error code; OK closes the whole sign-in screen.
                View ikbDialogLayout = inflater.inflate(R.layout.ikb_dialog_message, null);
                TextView negativeDialogMessage = (TextView) ikbDialogLayout.findViewById(R.id.tv_dialog_message);
                negativeDialogMessage.setText(R.string.could_not_sign_in_account);
                SupportDetailLink supportLink = (SupportDetailLink) ikbDialogLayout.findViewById(R.id.ikb_support_link);
                String ContactSupportUrl = MoreDetailsUtil.geneMoreDetailsUrl(this,
                        "VOAiKB",
                        "95000630");
                supportLink.setSupportURL(R.string.need_help, ContactSupportUrl);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.server_eol_title)
                        .setView(ikbDialogLayout)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> {
                                    dialog1.dismiss();
                                    Login.this.finish();
                                }
                        )
                        .create();
                break;
            case DIALOG_EOL_ERROR:
                // The EOL message links to the community support page, and OK finishes the
                // activity.
                View ikbView = inflater.inflate(R.layout.ikb_dialog_message, null);
                final TextView tvMessage = (TextView) ikbView.findViewById(R.id.tv_dialog_message);
                tvMessage.setText(R.string.server_eol_desc);

                final SupportDetailLink linkToSupport = (SupportDetailLink) ikbView.findViewById(R.id.ikb_support_link);
                String link_url = IKBConst.generateIKBUrl(this, "Support", "Community");
                linkToSupport.setSupportURL(link_url);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.server_eol_title).setView(ikbView)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> {
                                    dialog1.dismiss();
                                    Login.this.finish();
                                }
                        )
                        .create();
                break;
            case DIALOG_SSL_PINNING_ERROR:
                // Feedback is sent when the dialog is built, which happens only the first time it
                // is shown.
                AutoFeedbackModule.getInstance().sendFeedbackWithType("SSLBump");
                String localStr = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
                // The help URL is formatted from the product id and the mapped language, then
                // embedded in HTML text; LinkMovementMethod makes the link clickable.
                String url_t = String.format(getResources().getString(R.string.ssl_validate_url),
                        PreferenceHelper.getInstance(getApplicationContext()).pid(),
                        localStr);
                View dialog4layout = getLayoutInflater().inflate(R.layout.message_link_dialog, null);
                TextView negativeDialog4Message = (TextView) dialog4layout.findViewById(R.id.tv_dialog_message);
                negativeDialog4Message.setMovementMethod(LinkMovementMethod.getInstance());
                negativeDialog4Message.setText(Html.fromHtml(getString(R.string.ssl_pinning_error_dialog_desc, url_t)));

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.ssl_pinning_error_dialog_title)
                        .setView(dialog4layout)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog4, which) -> {
                                    dialog4.dismiss();
                                }
                        )
                        .create();
                break;
            // Same layout as the transfer popup but without analytics on Cancel or Back; Back only
            // dismisses and keeps the user here.
            case AVAILABLE_LICENSE_POPUP:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.available_license_popup_title)
                        .setMessage(R.string.available_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next,
                                (dialog12, whichButton) -> {
                                    Bundle licenseTransferBundle = new Bundle();
                                    licenseTransferBundle.putString("event_name", "show_transfer_UI");
                                    EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", licenseTransferBundle);
                                    goToTransferPage();
                                    dialog12.dismiss();
                                })
                        .setNegativeButton(R.string.cancel_button,
                                (dialog13, whichButton) -> {
                                    goBackToOriginalPage();
                                    dialog13.dismiss();
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        })
                        .create();
                break;
            // Shown for server-side failures (job error 1001 or a create-account network error),
            // whereas the next dialog covers no local connectivity.
            case INTENT_UNAVAILABLE:

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.server_unavailable_msg)
                        .setPositiveButton(R.string.ok,
                                (dialog14, whichButton) -> {
                                    dialog14.dismiss();
                                })
                        .create();
                break;
            case LOCAL_INTENT_UNAVAILABLE:

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setPositiveButton(R.string.ok,
                                (dialog15, whichButton) -> {
                                    dialog15.dismiss();
                                })
                        .create();
                break;
        }

        return dialog;
    }

    /**
     * Only page 117 forwards its from_page; this activity stays on the back stack under the
     * transfer list.
     */
    private void goToTransferPage() {
        Intent intent = new Intent();
        intent.setClass(Login.this, TransferLicenseList.class);
        if (mFromPage == 117) {
            intent.putExtra("from_page", 117);
        }
        startActivity(intent);
    }

    /**
     * Toast, then the main screen with CLEAR_TOP, then finish.
     */
    private void gotoMainUIandShowUpdatedToast() {
        Toast.makeText(getApplicationContext(), getString(R.string.subscription_updated), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Login.this, TMPWPMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Runs once per install-check flag; the separate INSTALL_ONCE flag tells a re-open apart from
     * a true first open. On a fresh install both flags are false, so EV_AppFirstOpen is sent and
     * INSTALL_ONCE is set.
     */
    private void checkIsReinstall() {
        if (!PreferenceHelper.getInstance(this).getIsInstallCheckDone()) {
            PreferenceHelper.getInstance(this).setIsInstallCheckDone(true);
            if (getSharedPreferences("ANALYTICS_PREF", MODE_PRIVATE).getBoolean("INSTALL_ONCE", false)) {
                Bundle appfirstopenBundle = new Bundle();
                EventHelper.getInstanse().sendEvent("EV_AppReFirstOpen", appfirstopenBundle);
            } else {
                Bundle appfirstopenBundle = new Bundle();
                EventHelper.getInstanse().sendEvent("EV_AppFirstOpen", appfirstopenBundle);
                getSharedPreferences("ANALYTICS_PREF", MODE_PRIVATE).edit().putBoolean("INSTALL_ONCE", true).apply();
            }
        }
    }

    /**
     * The selection is read before switching between plain and masked display and restored
     * afterwards, so the cursor stays where it was.
     */
    private void togglePasswordVisibility(EditText editText, boolean isShowPassword) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (isShowPassword) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        editText.setSelection(start, end);
    }
}
