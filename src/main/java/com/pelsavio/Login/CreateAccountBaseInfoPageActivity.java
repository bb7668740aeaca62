/*
 * Collects an email, first and second name, an optional phone number and a location for a new
 * account, checks them locally, then asks the network job manager whether the email is already
 * registered. Tapping Next validates every field, shows a blocking progress dialog and starts the
 * email query; the broadcast receiver registered in onCreate handles the reply. A found account
 * shows an "exists" message with a sign-in link, a 404 reply passes the collected data to the
 * password page, and other codes open error dialogs. When the create-account success broadcast
 * arrives, the page announces login success and chooses the next screen from the from_page extra.
 * mEmailAddress and locationId are shared between the click handler, the location picker and the
 * receiver; the receiver lives from onCreate until onDestroy.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.ServiceConfig;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.uicomponent.NormalClickableSpan;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

@Deprecated
public class CreateAccountBaseInfoPageActivity extends ToolbarActivity {
    /**
     * Broadcast action handled by mReceiver; receiving it finishes this page and routes onward
     * through TMPWPMainActivity or pageDispatch.
     */
    public static final String CREATE_ACCOUNT_SUCCESS_ACTION = "com.pelsavio.tmmssuite.createaccount.success";

    private static final String LOG_TAG = LogInformation.makeLogTag(CreateAccountBaseInfoPageActivity.class);

    /**
     * Ids passed to showDialog and matched in onCreateDialog; the two values must stay distinct.
     */
    private static final int INTERNET_UNAVAILABLE = 1016;
    private static final int DIALOG_SSL_PINNING_ERROR = 1050;

    /**
     * Intent extra key; when true the toolbar loses its navigation icon, back is ignored, the
     * login-success action is also registered and the flag is forwarded to the password page.
     */
    public static final String EXTRA_OOT = "oot";

    private EditText mEtEmail, mEtNameFirst, mEtNameSecond, mEtPhone;
    private Button mBtnNext;
    private TextView mLocation;

    private TextView tvEmailErrorMsg, tvNameFirstErrorMsg, tvNameSecondErrorMsg;
    private TextView tvPhoneErrorMsg, tvEmailSignInMsg;
    private LinearLayout ll_phone;
    // keep the user input email
    private String mEmailAddress = "";
    /**
     * Set from the id array at the chosen picker index, or fixed in JP builds; copied into
     * UserAccountInfo when moving to the password page.
     */
    private String locationId;
    private NetworkJobManager mJM;
    /**
     * Value of the from_page extra, or -1 when absent; after a successful creation it decides
     * whether TMPWPMainActivity opens directly or pageDispatch routes by value.
     */
    private int mFromPage;
    private boolean fromOOT;
    /**
     * Index shared by the parallel name and id arrays; list clicks change it, but locationId and
     * the label follow it only when the OK button calls updateLocationValueBySelectedIndex.
     */
    int selectedIndex = 0;
    private boolean isJPVersion;
    // input text change listener
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // reset the error message of the focused edittext
            if (mEtEmail.isFocused()) {
                tvEmailErrorMsg.setText("");
                tvEmailSignInMsg.setVisibility(View.GONE);
            } else if (mEtNameFirst.isFocused()) {
                tvNameFirstErrorMsg.setText("");
            } else if (mEtNameSecond.isFocused()) {
                tvNameSecondErrorMsg.setText("");
            } else if (mEtPhone.isFocused()) {
                tvPhoneErrorMsg.setText("");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("afterTextChanged");
        }
    };

    // view click listener
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Routes clicks by view id: Next validates and queries, the location label opens the
        // picker, and the sign-in message jumps to Login.
        public void onClick(View v) {

            int viewId = v.getId();
            if (viewId == R.id.btn_next) {
                Log.d("click next");
                // isInputValide runs every check before combining results, so all invalid fields
                // show their errors at once and nothing is sent until all pass.
                if (isInputValide()) {
                    // correct, then query account is exist ?
                    showProgressDlg();
                    // The address is saved at click time so the receiver builds UserAccountInfo
                    // from the address that was queried, even if the field is edited while the
                    // progress dialog is up.
                    mEmailAddress = mEtEmail.getText().toString();
                    NetworkJobManager jm = NetworkJobManager.getInstance(CreateAccountBaseInfoPageActivity.this);
                    jm.QueryAccountInfoByEmail(false, mEmailAddress);
                }
            } else if (viewId == R.id.sp_location) {
                // mDialog stays null in JP builds because initLocationPicker is skipped there.
                if (mDialog != null){
                    mDialog.show();
                }
            } else if(viewId == R.id.tv_email_sign_in_msg) {
                if (mEmailAddress != null) {
                    // The queried address is handed to Login through its static fields before
                    // Login starts with from_page 112; this page then finishes.
                    Login.s_hasExistAccount = true;
                    Login.s_account = mEmailAddress;
                }
                Intent intentSignIn = new Intent();
                intentSignIn.setClass(CreateAccountBaseInfoPageActivity.this, Login.class);
                intentSignIn.putExtra("from_page", 112);

                startActivity(intentSignIn);
                CreateAccountBaseInfoPageActivity.this.finish();
            }
        }
    };

    // view focus listener
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            // Validation runs only when a field loses focus; gaining focus returns early.
            if (hasFocus)
                return;

            int viewId = v.getId();
            // lose focus
            if (viewId == R.id.et_email) {
                Log.d("Email lost focus");
                checkEmailInput();
            } else if (viewId == R.id.et_name_1) {
                // Both name fields share checkNameInput, which chooses the error view from the
                // view id.
                checkNameInput(v);
            } else if (viewId == R.id.et_name_2) {
                checkNameInput(v);
            } else if (viewId == R.id.et_phone) {
                // Phone is checked on blur in every build, though isInputValide requires it only
                // in JP builds.
                checkPhoneInput();
            }
        }
    };

    // set once the next page has been opened
    public boolean isTurnNextPage = false;
    // operation result listener
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "receive action " + action);
            if (CREATE_ACCOUNT_SUCCESS_ACTION.equals(action)) {
                // finish this page once create account success
                Log.d("finish create account first page mFromPage=" + mFromPage);
                // send a login success action
                sendBroadcast(new Intent("com.tmmssuite.consumer.login.success"));
                // Marks registration finished on the shared job manager before routing away.
                mJM.setFinishRegister(true);

                // -1 means no from_page extra was given, so TMPWPMainActivity opens; otherwise
                // pageDispatch routes by value and finishes.
                if (mFromPage == -1) {
                    Intent save_password_intent = new Intent(context, TMPWPMainActivity.class);
                    startActivity(save_password_intent);
                } else {
                    pageDispatch();
                }
                finish();
            } else if ("com.pelsavio.QueryAccountInfoByEmail.succ".equals(action)) {
                // account already exists
                dismissProgressDlg();
                // A success reply means an account with this email was found, so the user stays
                // here with the exists message and the sign-in link shown.
                Log.d("Check account exists request success");
                tvEmailErrorMsg.setText(R.string.account_exists);
                tvEmailSignInMsg.setVisibility(View.VISIBLE);
            } else if ("com.pelsavio.QueryAccountInfoByEmail.erro".equals(action)) {
                Log.d("Check account exists request failed");
                dismissProgressDlg();
                // Without a JobResult the reply is dropped with no dialog; the progress dialog is
                // already gone at this point.
                JobResult result = JobResult.getJobResult(intent.getExtras());
                if (result == null) {
                    return;
                }
                // The result payload is cast to Integer, so the error reply must carry an integer
                // code.
                int errCode = (Integer)result.result;
                Log.e("err:" + errCode);
                dismissProgressDlg();
                // if account not exist, turn to next page
                if (errCode == 404) {
                    // A 404 reply takes the "not found" path: current name, phone and location
                    // values plus the saved email go to CreateAccountPwdPageActivity, and this
                    // page stays beneath it.
                    UserAccountInfo accountInfo = new UserAccountInfo();
                    accountInfo.setEmail(mEmailAddress);
                    accountInfo.setNameFirst(mEtNameFirst.getText().toString());
                    accountInfo.setNameSecond(mEtNameSecond.getText().toString());
                    accountInfo.setPhone(mEtPhone.getText().toString());
                    accountInfo.setLocationId(locationId);

                    Intent intent1 = new Intent(context, CreateAccountPwdPageActivity.class);
                    intent1.putExtra("account_info", accountInfo);
                    // Forwards the oot flag from the intent that opened this page, so the password
                    // page behaves the same way.
                    intent1.putExtra(EXTRA_OOT, getIntent().getBooleanExtra(EXTRA_OOT, false));
                    startActivity(intent1);
                    isTurnNextPage = true;
                } else if (errCode == 1001) {
                    // Code 1001 opens the managed INTERNET_UNAVAILABLE dialog through
                    // onCreateDialog.
                    showDialog(INTERNET_UNAVAILABLE);
                } else if (errCode == 1012) {
                    // Code 1012 logs an analytics event named SSL_valiation_Failed before showing
                    // the SSL pinning dialog.
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "SSL_valiation_Failed");

                    EventHelper.getInstanse().sendEvent("EV_CreateAccount", bundle);

                    dismissProgressDlg();
                    showDialog(DIALOG_SSL_PINNING_ERROR);
                } else if (ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET.contains(result.result)) {
                    Log.d("errorCode:" + errCode);
                    showErrorCodeDialog(errCode);
                }
            } else if ("com.tmmssuite.consumer.login.success".equals(action)) {
                // Reached only when fromOOT, because registerReceiver adds this action only in
                // that case.
                finish();
            }
        }
    };
    /**
     * Location picker built by initLocationPicker; null in JP builds.
     */
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_first);
        initToolbar(R.id.toolbar);
        isJPVersion = GlobalConstraints.isJPBuild();
        mJM = NetworkJobManager.getInstance(this);
        // Both extras are read before initView and registerReceiver, since both depend on fromOOT.
        mFromPage = getIntent().getIntExtra("from_page", -1);
        fromOOT = getIntent().getBooleanExtra(EXTRA_OOT, false);
        initView();

        registerReceiver();

        EventHelper.getInstanse().sendScreenName(this, "CreateAccount1");
        Bundle bundle = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_CreateAccount1", bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this page, for example from the password page, clears the flag set when
        // that page was opened.
        isTurnNextPage = false;
    }

    private void initView() {
        Log.d("init view");
        // Without a navigation icon the toolbar offers no way back, matching the disabled back
        // button in onBackPressed.
        if (fromOOT) {
            ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(null);
        }
        // email edittext
        mEtEmail = (EditText) findViewById(R.id.et_email);
        // name edittext
        mEtNameFirst = (EditText) findViewById(R.id.et_name_1);
        mEtNameSecond = (EditText) findViewById(R.id.et_name_2);

        // phone edittext
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        // add input text change listener
        mEtEmail.addTextChangedListener(inputWatcher);
        mEtNameFirst.addTextChangedListener(inputWatcher);
        mEtNameSecond.addTextChangedListener(inputWatcher);
        mEtPhone.addTextChangedListener(inputWatcher);

        // set focus listener
        mEtEmail.setOnFocusChangeListener(focusChangeListener);
        // One shared focus listener validates whichever field is left, keyed by view id.
        mEtNameFirst.setOnFocusChangeListener(focusChangeListener);
        mEtNameSecond.setOnFocusChangeListener(focusChangeListener);
        mEtPhone.setOnFocusChangeListener(focusChangeListener);

        // prompt message textview
        tvEmailErrorMsg = (TextView) findViewById(R.id.tv_email_error_msg);
        tvEmailSignInMsg = (TextView) findViewById(R.id.tv_email_sign_in_msg);
        tvNameFirstErrorMsg = (TextView) findViewById(R.id.tv_name_1_error_msg);
        tvNameSecondErrorMsg = (TextView) findViewById(R.id.tv_name_2_error_msg);
        tvPhoneErrorMsg = (TextView) findViewById(R.id.tv_phone_error_msg);

        // sign in textview
        tvEmailSignInMsg.setOnClickListener(onClickListener);

        ll_phone = (LinearLayout) findViewById(R.id.ll_create_account_phone);
        // location picker
        mLocation = (TextView) findViewById(R.id.sp_location);
        mLocation.setOnClickListener(onClickListener);
        // next button
        mBtnNext = (Button) findViewById(R.id.btn_next);

        mBtnNext.setOnClickListener(onClickListener);
        // JP builds use a fixed location id, show the phone row and hide the location label; other
        // builds get the picker and no required phone.
        if (isJPVersion) {
            locationId = "392";
            ll_phone.setVisibility(View.VISIBLE);
            mLocation.setVisibility(View.GONE);
        } else {
            initLocationPicker();
        }

        // The sign-in prompt comes from an HTML string whose links makeSignInSpan turns into
        // in-app Login launches.
        TextView signInView = (TextView) findViewById(R.id.sign_in_account);
        signInView.setText(makeSignInSpan());
        signInView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    private void initLocationPicker(){
        // The default index from resources is applied at once, so locationId and the label have
        // values even if the picker is never opened.
        selectedIndex = getResources().getInteger(R.integer.default_country_position);
        updateLocationValueBySelectedIndex();
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.create_account_choose_location)
                .setPositiveButton(R.string.choose_location_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Applies the index last recorded by the list; Cancel leaves locationId
                        // and the label unchanged.
                        updateLocationValueBySelectedIndex();
                    }
                })
                .setNegativeButton(R.string.choose_location_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setSingleChoiceItems(R.array.country_name_list, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectCountry = getResources().getStringArray(R.array.country_name_list)[which];
                        String countryId = getResources().getStringArray(R.array.country_id_mapping_list)[which];
                        // Only records the tapped row; the chosen country is applied when OK is
                        // pressed.
                        selectedIndex = which;
                    }
                })
                .create();
    }

    private void updateLocationValueBySelectedIndex() {
        // Names and ids are parallel arrays read at the same index, so both must have an entry at
        // selectedIndex.
        String selectCountry = getResources().getStringArray(R.array.country_name_list)[selectedIndex];
        locationId = getResources().getStringArray(R.array.country_id_mapping_list)[selectedIndex];
        mLocation.setText(selectCountry);
    }
    /**
     * Home finishes the page; true is returned for every item, so all menu selections are consumed
     * here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // When launched with the oot flag, back presses are swallowed so the flow cannot be left
        // that way.
        if (fromOOT) {
            return; // disable back button when launched from OOT
        }
        super.onBackPressed();
    }

    /**
     * check input phone number txt.
     * @return true if is valid.
     */
    private boolean checkPhoneInput() {
        // Empty input shows input_empty; otherwise 3 to 15 digits only are allowed, e.g. "12345"
        // passes, "12-345" and "12" show invalid_phone.
        String phone = mEtPhone.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            String regex = "^[0-9]{3,15}$";
            if (Utils.isDataValidate(phone, regex)) {
                return true;
            } else {
                tvPhoneErrorMsg.setText(R.string.invalid_phone);
            }
        } else {
            tvPhoneErrorMsg.setText(R.string.input_empty);
        }
        return false;
    }

    /**
     * A name must be non-empty and free of <, > and &; "Ann" passes, "A<b" shows invalid_username,
     * and any view other than et_name_1 reports into the second name's error view.
     */
    private boolean checkNameInput(View v) {
        String str = ((TextView) v).getText().toString();
        if (!TextUtils.isEmpty(str)) {
            String regex = "^[^<>&]*$";
            if (Utils.isDataValidate(str, regex)) {
                return true;
            } else {
                if (v.getId() == R.id.et_name_1) {
                    tvNameFirstErrorMsg.setText(R.string.invalid_username);
                } else {
                    tvNameSecondErrorMsg.setText(R.string.invalid_username);
                }
            }
        } else {
            if (v.getId() == R.id.et_name_1) {
                tvNameFirstErrorMsg.setText(R.string.input_empty);
            } else {
                tvNameSecondErrorMsg.setText(R.string.input_empty);
            }
        }

        return false;
    }

    private boolean checkEmailInput() {
        String email = mEtEmail.getText().toString();
        if (!TextUtils.isEmpty(email)) {
            String regex = "^(?=.{6,80}$)([A-Za-z0-9_\\-]+[\\.]?)*[A-Za-z0-9_\\-]+@([A-Za-z0-9_\\-]+)\\.([A-Za-z0-9_\\-]+[\\.]?)*([A-Za-z0-9_\\-]*[A-Za-z][A-Za-z])$";
            if (Utils.isDataValidate(email, regex)) {
                return true;
            } else {
                tvEmailErrorMsg.setText(R.string.invalid_account);
            }
        } else {
            Log.d("Set email to empty");
            tvEmailErrorMsg.setText(R.string.input_empty);
        }

        return false;
    }

    private boolean isInputValide() {
        // Each check sets its own error text, so all run even after an earlier failure; the phone
        // counts only in JP builds.
        boolean isEmailOK = checkEmailInput();
        boolean isNameFirstOK = checkNameInput(mEtNameFirst);
        boolean isNameSecondOK = checkNameInput(mEtNameSecond);
        boolean isPhoneOK = true;
        if (isJPVersion) {
            isPhoneOK = checkPhoneInput();
        }
        return isEmailOK && isNameFirstOK && isNameSecondOK && isPhoneOK;
    }

    private void registerReceiver() {
        // Query replies and the success action are always received; the login-success action is
        // added only when fromOOT.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CREATE_ACCOUNT_SUCCESS_ACTION);
        filter.addAction("com.pelsavio.QueryAccountInfoByEmail.succ");
        filter.addAction("com.pelsavio.QueryAccountInfoByEmail.erro");
        if (fromOOT) {
            filter.addAction("com.tmmssuite.consumer.login.success");
        }
        filter.addCategory(getPackageName());
        // Registered on the application context, so unregisterReceiver must use that same context.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, filter, true);
    }

    private void unregisterReceiver() {
        // Any exception on unregistering is swallowed, so onDestroy always completes.
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        } catch (Exception e) {
        }
    }

    private void showErrorCodeDialog(int errorCode) {
        // The message is formatted with the contact link and the numeric code, rendered from HTML
        // with clickable links; a fresh dialog is built on each call rather than through
        // showDialog.
        View view = getLayoutInflater().inflate(R.layout.message_link_dialog, null);
        TextView messageView = (TextView) view
                .findViewById(R.id.tv_dialog_message);
        String format = getResources().getString(R.string.iap_common_server_error_code);
        String message = String.format(format, getString(R.string.iap_contact_trend_link), errorCode);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(Html.fromHtml(message));

        new com.pelsavio.uicomponent.AlertDialog.Builder(this).setTitle("").setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs requested through showDialog are created here once per id and then reused by the
        // activity, so the SSL feedback and URL are produced only on the first request.
        switch (id) {

            case DIALOG_SSL_PINNING_ERROR: {
                AutoFeedbackModule.getInstance().sendFeedbackWithType("SSLBump");

                // The locale string is mapped to a language code, which fills the validation URL
                // format together with the stored pid.
                String config_lang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());

                String format = getResources().getString(R.string.ssl_validate_url);
                String s = String.format(format,
                        PreferenceHelper.getInstance(getApplicationContext()).pid(),
                        config_lang);

                View dialogView = getLayoutInflater().inflate(R.layout.message_link_dialog, null);
                TextView messageView = (TextView) dialogView.findViewById(R.id.tv_dialog_message);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setText(Html.fromHtml(getString(R.string.ssl_pinning_error_dialog_desc, s)));

                return new AlertDialog.Builder(this)
                                .setTitle(R.string.ssl_pinning_error_dialog_title)
                                .setView(dialogView)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                .create();
            }

            case INTERNET_UNAVAILABLE:
                return new AlertDialog.Builder(this).setTitle(R.string.unable_contact_tm)
                                .setMessage(R.string.server_unavailable_msg)
                                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                .create();
        }
        return super.onCreateDialog(id);
    }

    ProgressDialog mPDialog;

    private void showProgressDlg() {

        // A new non-cancelable progress dialog replaces mPDialog on every call; back presses
        // cannot close it, only dismissProgressDlg.
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(false);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // A failure to show the dialog is swallowed, and the query started by the caller still
        // proceeds.
        try {
            mPDialog.show();
        } catch (Exception e) {
        }
    }

    private void dismissProgressDlg() {
        // Dismisses only a showing dialog and then clears the reference, so repeated calls are
        // no-ops.
        if (mPDialog != null && mPDialog.isShowing()) {
            try {
                mPDialog.dismiss();
                mPDialog = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Create account base info page been destory");
        // Pairs with registerReceiver in onCreate so the receiver stops once the page is
        // destroyed.
        unregisterReceiver();
    }

    String mJobID = null;

    /**
     * page dispatch.
     */
    private void pageDispatch() {
        // Broadcasts account creation with the originating from_page; 105 replaces any running
        // TMPWPMainActivity with a new one, 118 opens Login in oot mode, and any other value only
        // finishes.
        Intent intent = new Intent("com.tmmssuite.consumer.createaccount.success");
        intent.putExtra("from_page", mFromPage);
        sendBroadcast(intent);
        if (mFromPage == 105) {
            sendBroadcast(new Intent("com.tmmssuite.consumer.createaccount.success"));
            if (TMPWPMainActivity.getInstance() != null) {
                TMPWPMainActivity.getInstance().finish();
            }
            Intent intent1 = new Intent(this, TMPWPMainActivity.class);
            startActivity(intent1);
        } else if (mFromPage == 118) {
            Intent wtpIntent = new Intent(this, Login.class);
            wtpIntent.putExtra(EXTRA_OOT, true);
            wtpIntent.putExtra("from_page", mFromPage);
            startActivity(wtpIntent);
        }
        finish();
    }

    /**
     * Each URLSpan from the HTML string is swapped for a link-colored NormalClickableSpan over the
     * same range, so tapping it opens Login instead of following the URL.
     */
    private CharSequence makeSignInSpan() {
        String text = getString(R.string.create_account_already_have_one);
        Spanned htmlSpan = Html.fromHtml(text);
        SpannableString span = new SpannableString(htmlSpan);
        int length = span.length();
        URLSpan[] spans = span.getSpans(0, length, URLSpan.class);
        for (URLSpan urlSpan : spans) {
            int start = span.getSpanStart(urlSpan);
            int end = span.getSpanEnd(urlSpan);
            NormalClickableSpan clickableSpan = new NormalClickableSpan(ContextCompat.getColor(this, R.color.uniform_link)) {
                @Override
                public void onClick(View widget) {
                    launchLoginActivity();
                }
            };
            span.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.removeSpan(urlSpan);
        }
        return span;
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(this, Login.class);
        // from_page is 112 when in oot mode and 105 otherwise; CLEAR_TOP brings an existing Login
        // to the front and closes the activities above it.
        intent.putExtra("from_page", fromOOT ? 112 : 105);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
