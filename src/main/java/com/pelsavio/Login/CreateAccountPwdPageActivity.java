/*
 * Collects a password and its confirmation for an account whose other details arrive as a
 * serialized UserAccountInfo extra, validates both, and submits a create-account job through
 * NetworkJobManager. Results come back only as broadcasts to mReceiver. On create success it
 * starts a credential job using the email and pwd fields saved at submit time. On token success or
 * on a handled error it broadcasts a success action and finishes. A progress dialog opened at
 * submit is dismissed by the receiver, and a zxcvbn-based strength level is shown as the user
 * types.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nulabinc.zxcvbn.Zxcvbn;
import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.provider.SsoTokenMetaData;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.ServiceConfig;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

/**
 * The email and pwd fields are set only in submitAccountInfo and read later by the receiver, so
 * the credential job always uses the values from the last submission.
 */
@Deprecated
public class CreateAccountPwdPageActivity extends ToolbarActivity{
	/**
	 * Fetched in onCreate and used by the receiver to start credential jobs; mJobID only stores
	 * the id those starts return.
	 */
	NetworkJobManager mJM;
	String mJobID = null;
	private static final String TAG = "CreateAccountPwdPageActivity";
	private TextView mTvEmail;
	private EditText mEtPwd;
	private EditText mEtRepwd;
	private TextView mTvPwdErrorMsg;
	private TextView mTvRepwdErrorMsg;
	private CheckBox mCbEmailSubscribe;
	private Button mBtnCreate;
	private TextView mTextStrength;
	private ImageView mImageStrengthIndicator;

	private ViewGroup mPwdStrengthLayout;

	/**
	 * Filled from the ACCOUNT_INFO extra in handleIntent, then read by initView and
	 * submitAccountInfo, so handleIntent has to run before both.
	 */
	private UserAccountInfo userAccountInfo;
	private String email;
	private String pwd;

	/**
	 * Created anew by each showProgressDlg call and set back to null after a successful dismiss.
	 */
	ProgressDialog mPDialog;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; the receiver maps error code
     * 1001 to this one and 1012 to DIALOG_SSL_PINNING_ERROR.
     */
    private static final int INTERNET_UNAVAILABLE = 1016;
    private static final int OTHER_ERROR_CODE = 1017;
    private static final int DIALOG_SSL_PINNING_ERROR = 1050;

	public static final String ACCOUNT_INFO = "account_info";
	/**
	 * A single instance is reused for every strength measurement.
	 */
	private Zxcvbn zxcvbn = new Zxcvbn();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account_second);

		initToolbar(R.id.toolbar);

		// handleIntent goes first because initView reads the email from userAccountInfo, and
		// registerReceiver comes before any submission so result broadcasts are not missed.
		handleIntent();
		initView();
		registerReceiver();

		mJM = NetworkJobManager.getInstance(this);
		EventHelper.getInstanse().sendScreenName(this, "CreateAccount2");
		Bundle bundle = new Bundle();
		EventHelper.getInstanse().sendEvent("EV_Screen_CreateAccount2", bundle);
	}

	private void handleIntent() {
		Intent intent = getIntent();
		userAccountInfo = (UserAccountInfo) intent.getSerializableExtra(ACCOUNT_INFO);
	}

	/**
	 * Shared by both password fields, so it uses focus to tell which field changed. onTextChanged
	 * clears that field's error text, while afterTextChanged only reacts for the first field:
	 * empty text shows the length hint and hides the strength layout, any other text shows the
	 * strength level instead.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mEtPwd.isFocused()) {
				mTvPwdErrorMsg.setText("");
			} else if (mEtRepwd.isFocused()) {
				mTvRepwdErrorMsg.setText("");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(mEtPwd.isFocused()){
				String pwd = mEtPwd.getText().toString();
				if (pwd.length() == 0) {
					mTvPwdErrorMsg.setText("At least 8 characters");
					mPwdStrengthLayout.setVisibility(View.GONE);
					mTvPwdErrorMsg.setVisibility(View.VISIBLE);
				} else {
					mPwdStrengthLayout.setVisibility(View.VISIBLE);
					mTvPwdErrorMsg.setVisibility(View.GONE);
					// s is the text of the focused password field, the same value read into the
					// local pwd.
					checkPasswordStrength(s.toString());
				}
			}
		}
	};

	private void initView() {
		mTvEmail = (TextView) findViewById(R.id.tv_email);
		mEtPwd = (EditText) findViewById(R.id.et_pwd);
		mEtRepwd = (EditText) findViewById(R.id.et_repwd);
		mTvPwdErrorMsg = (TextView) findViewById(R.id.tv_pwd_error_msg);
		mTvRepwdErrorMsg = (TextView) findViewById(R.id.tv_repwd_error_msg);
		mCbEmailSubscribe = (CheckBox) findViewById(R.id.cb_receive_msg);
		mBtnCreate = (Button) findViewById(R.id.btn_create_account);

		// Requires the ACCOUNT_INFO extra, since userAccountInfo is dereferenced here.
		mTvEmail.setText(userAccountInfo.getEmail());

		// Both buttons share one listener, which tells them apart by view id.
		findViewById(R.id.btn_edit).setOnClickListener(onClickListener);
		mBtnCreate.setOnClickListener(onClickListener);

		mEtPwd.setOnFocusChangeListener(onFocusChangeListener);
		mEtPwd.addTextChangedListener(inputWatcher);
		mEtRepwd.setOnFocusChangeListener(onFocusChangeListener);
		mEtRepwd.addTextChangedListener(inputWatcher);

		((CheckBox) findViewById(R.id.checkbox_pwd)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				togglePasswordVisibility(mEtPwd, isChecked);
			}
		});

		((CheckBox) findViewById(R.id.checkbox_repwd)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				togglePasswordVisibility(mEtRepwd, isChecked);
			}
		});

		mPwdStrengthLayout = (ViewGroup)findViewById(R.id.layout_pwd_strength);
		mImageStrengthIndicator = (ImageView)findViewById(R.id.img_strength_indicator);
		mTextStrength = (TextView)findViewById(R.id.text_strength);

		// The strength level is recomputed from the current password text on each tap, so the
		// dialog matches what is typed now even if the field is empty (level 0).
		findViewById(R.id.button_info_pop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccountPwdPageActivity.this);

				int strength = getPasswordStrength(mEtPwd.getText().toString());
				builder.setTitle(getPasswordStrengthHintTitle(strength));
				builder.setMessage(getPasswordStrengthHint(strength));

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();
			}
		});
	}

    /**
     * Returns true for every item, so items other than home are consumed with no action.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {
			case R.id.btn_edit:
				finish();
				break;
			case R.id.btn_create_account:
				// Submission happens only when both fields pass their checks and match.
				if (checkInput()) {
					// send Register Account Info to server
					submitAccountInfo();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Validation runs when a field loses focus, so its error appears once the user moves on rather
	 * than while typing.
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				int id = v.getId();
				switch (id) {
				case R.id.et_pwd:
					checkPwdInput();
					break;

				case R.id.et_repwd:
					checkRepwdInput();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Checks run in order, empty, then length, then character set, and the first failure sets the
	 * message and returns false. When empty, the input_empty message is skipped if the
	 * confirmation field already shows it, so it appears once. The pattern allows 8 to 50
	 * characters from letters, digits and the listed symbols. For example, "abcdefg" fails the
	 * length check, "abcd efgh" fails the pattern because of the space, and a 51-character
	 * password passes the length check but fails the pattern.
	 */
	private boolean checkPwdInput() {
		String pwd = mEtPwd.getText().toString();

		if (TextUtils.isEmpty(pwd)) {
			String errRepwd = mTvRepwdErrorMsg.getText().toString();
			if (!getString(R.string.input_empty).equals(errRepwd)) {
				mTvPwdErrorMsg.setText(R.string.input_empty);
			}

			return false;
		}

		if (pwd.length() < 8) {
			mTvPwdErrorMsg.setText(R.string.create_account_invalid_pwd);

			return false;
		}

		if (!Utils.isDataValidate(pwd, "^[a-zA-Z0-9~!\\\\@#$%+|()\\^*_\\-=\\[\\]{};:,./?]{8,50}$")) {
			mTvPwdErrorMsg.setText(R.string.create_account_pwd_format_error);

			return false;
		}

		return true;
	}

	/**
	 * Mirrors checkPwdInput for the confirmation field, including the rule that input_empty is
	 * shown in only one of the two error views.
	 */
	private boolean checkRepwdInput() {
		String repwd = mEtRepwd.getText().toString();

		if (TextUtils.isEmpty(repwd)) {
			String errPwd = mTvPwdErrorMsg.getText().toString();
			if (!getString(R.string.input_empty).equals(errPwd)) {
				mTvRepwdErrorMsg.setText(R.string.input_empty);
			}

			return false;
		}

		if (repwd.length() < 8) {
			mTvRepwdErrorMsg.setText(R.string.create_account_invalid_pwd);

			return false;
		}

		if (!Utils.isDataValidate(repwd, "^[a-zA-Z0-9~!\\\\@#$%+|()\\^*_\\-=\\[\\]{};:,./?]{8,50}$")) {
			mTvRepwdErrorMsg.setText(R.string.create_account_pwd_format_error);

			return false;
		}

		return true;
	}

	/**
	 * Saves email and pwd into fields because the receiver needs them for the credential job after
	 * the create broadcast arrives. emailOpt is "1" when the subscribe box is checked and "0"
	 * otherwise. The progress dialog is shown right after the job is queued.
	 */
	private void submitAccountInfo() {
		Log.d(TAG, "Send register account request");
		NetworkJobManager jm = NetworkJobManager.getInstance(this);

		pwd = mEtPwd.getText().toString();

		email = userAccountInfo.getEmail();
		String firstNm = userAccountInfo.getNameFirst();
		String lastName = userAccountInfo.getNameSecond();
		String phone = userAccountInfo.getPhone();
		String locationId = userAccountInfo.getLocationId();

		String emailOpt = "0";
		if (mCbEmailSubscribe.isChecked()) {
			emailOpt = "1";
		}

		jm.CreateAccount(false, email, pwd, firstNm, lastName, phone, locationId, emailOpt);
		showProgressDlg();
	}

	/**
	 * Both checks are called before the test so that both fields show their errors in one pass. A
	 * mismatch is reported only when each field is valid on its own, for example "abcdefgh"
	 * against "abcdefgi".
	 */
	private boolean checkInput() {
		boolean checkPwdOK = checkPwdInput();
		boolean checkRepwdOK = checkRepwdInput();

		if (checkPwdOK && checkRepwdOK) {
			if (mEtPwd.getText().toString().equals(mEtRepwd.getText().toString())) {
				return true;
			}
			Log.d(TAG, "Password not match");
			mTvRepwdErrorMsg.setText(R.string.create_account_pwd_not_match);
		}

		return false;
	}



	// Register Receiver
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Handles two stages: the create-account result, which may start a credential job, and the
		// later token or seat results, which end the screen.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive: " + action);

			if ("com.pelsavio.CreateAccountRequest.succ".equals(action)) {
				Log.d(TAG, "Create account succ");
                Bundle bundle = new Bundle();
                bundle.putString("result","success");
                EventHelper.getInstanse().sendEvent("EV_CreateAccount", bundle);

				// The credential job uses the email and password that submitAccountInfo stored in
				// fields, and the SSO token when one is stored.
				if (SsoUtils.isTokenExistSync(getApplicationContext())) {
                    // The first row's token column is read from the SSO provider and passed
                    // through TmEncrypt.decryptStr before being sent.
                    Cursor c = getApplicationContext().getContentResolver()
                            .query(SsoTokenMetaData.CONTENT_URI, new String[] {
                                    "token"
                            }, null, null, null);
                    c.moveToFirst();
                    Log.e(TAG, String.valueOf(c.getCount()));
					String token = TmEncrypt.decryptStr(String.valueOf(c.getString(c.getColumnIndex("token"))));
					c.close();
					mJobID = mJM.startCreateCredentialWithToken(false, email, pwd, token);
				} else {
					mJobID = mJM.startCreateCredentialWithoutToken(false,email,pwd);
				}
			} else if ("com.pelsavio.CreateAccountRequest.erro".equals(action)) {
				Log.e(TAG, "receive ServiceConfig.JOB_CREATE_ACCOUNT_REQUEST_ERRO_INTENT");
				dismissProgressDlg();
				// The progress dialog is already dismissed, so a missing result just leaves the
				// form on screen with no message.
				JobResult jr = JobResult.getJobResult(intent.getExtras());
				if (jr == null) {
					return;
				}

				// The result is an Integer error code. 1001 shows the connection dialog, 1012 logs
				// an event and shows the SSL dialog, codes in NORMAL_RECOVERABLE_ERROR_SET show
				// the code dialog, and any other code shows nothing.
				int err = (Integer) jr.result;
				Log.e(TAG, "err:" + err);

				if (err == 1001) {
					showDialog(INTERNET_UNAVAILABLE);
				} else if (err == 1012) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name","SSL_valiation_Failed");
                    EventHelper.getInstanse().sendEvent("EV_CreateAccount", bundle);
					showDialog(DIALOG_SSL_PINNING_ERROR);
				} else if(ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET.contains(err)){
					Log.d(TAG, "errorCode:"+err);
					showErrorCodeDialog(err);
				}

			}

			// This is a separate if rather than else-if, but an intent has one action, so at most
			// one branch in this method matches.
			if ("com.pelsavio.GenerateAccessTokenRequest.succ".equals(action)) {
				PreferenceHelper pref = PreferenceHelper.getInstance(context);
				pref.setAccount(email);
				// Only when neither a purchase transaction ID nor an original JSON is stored does
				// this branch dismiss, log the license info, broadcast success and finish.
				// Otherwise the progress dialog stays up until another handled action arrives.
				if (TextUtils.isEmpty(pref.getPurchaseTransactionID() ) && TextUtils.isEmpty(pref.getOriginalJson())){
					dismissProgressDlg();

					JobResult jr = JobResult.getJobResult(intent.getExtras());
					if (jr == null) {
						return;
					}

					NetworkJobManager.LicenseInformation LicInfo = (NetworkJobManager.LicenseInformation) jr.result;
					Log.d(TAG, "login sucess:status:" + LicInfo.licenseStatus + " ,expireDate:" + LicInfo.expireDate + " ,bizType:" + LicInfo.bizType + " ,autoRenew:" + LicInfo.autoRenew);
					Intent resultIntent = new Intent("com.pelsavio.tmmssuite.createaccount.success");
					sendBroadcast(resultIntent);
					finish();
				}
			} else if ("com.pelsavio.GenerateAccessTokenRequest.erro".equals(action) ||
					"com.pelsavio.UseFullLicenseOnSeatRequest.succ".equals(action) ||
					"com.pelsavio.UseFullLicenseOnSeatRequest.erro".equals(action)) {
				dismissProgressDlg();

				Intent resultIntent = new Intent("com.pelsavio.tmmssuite.createaccount.success");
				sendBroadcast(resultIntent);

				finish();
			}
		}
	};

	/**
	 * Every action checked in the receiver is added here, with the seat actions added only when
	 * the "oot" extra is true. The package name is added as a category, and registration uses the
	 * application context, which unregisterReceiver also uses.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.CreateAccountRequest.succ");
		filter.addAction("com.pelsavio.CreateAccountRequest.erro");
		filter.addAction("com.pelsavio.GenerateAccessTokenRequest.succ");
		filter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");

		if (getIntent().getBooleanExtra("oot", false)) {
			filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
			filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.erro");
		}

		filter.addCategory(getPackageName());

		BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, filter, true);
	}

	/**
	 * Any exception from unregistering is ignored so that onDestroy always completes.
	 */
	private void unregisterReceiver() {
		try {
			BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * The server error template is filled with the contact link string and the code, then rendered
	 * as HTML with LinkMovementMethod so its link can be tapped. Unlike the two dialogs in
	 * onCreateDialog, this one is built anew for each error.
	 */
	private void showErrorCodeDialog(int errorCode) {
	    LayoutInflater inflater = getLayoutInflater();
	    View layout = inflater.inflate(R.layout.message_link_dialog, null);
	    TextView messageView = (TextView) layout.findViewById(R.id.tv_dialog_message);
	    String msg = String.format(getResources().getString(R.string.iap_common_server_error_code), getString(R.string.iap_contact_trend_link), errorCode);
	    messageView.setMovementMethod(LinkMovementMethod.getInstance());
	    messageView.setText(Html.fromHtml(msg));
	    
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("")
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {                         
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Called by showDialog, which caches the dialog per id. The feedback send and URL building
	 * below therefore run only when the dialog is first created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case INTERNET_UNAVAILABLE:
			return new AlertDialog.Builder(CreateAccountPwdPageActivity.this)
					.setTitle(R.string.unable_contact_tm)
					.setMessage(R.string.server_unavailable_msg)
					.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).create();
        case DIALOG_SSL_PINNING_ERROR:
			AutoFeedbackModule.getInstance().sendFeedbackWithType("SSLBump");
			// The URL is built from the pid and the mapped locale language, then placed into the
			// HTML description.
			String lang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
			String url = String.format(getResources().getString(R.string.ssl_validate_url),
				PreferenceHelper.getInstance(getApplicationContext()).pid(), lang);
			LayoutInflater sslValidateInflater = getLayoutInflater();
			View sslValidateLayout = sslValidateInflater.inflate(R.layout.message_link_dialog, null);
			TextView sslValidateMessageView = sslValidateLayout.findViewById(R.id.tv_dialog_message);
			sslValidateMessageView.setMovementMethod(LinkMovementMethod.getInstance());
			sslValidateMessageView.setText(Html.fromHtml(getString(R.string.ssl_pinning_error_dialog_desc, url)));
			return new AlertDialog.Builder(this)
				.setTitle(R.string.ssl_pinning_error_dialog_title)
				.setView(sslValidateLayout)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
				.create();

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	/**
	 * The dialog cannot be cancelled by back or outside touch, so the finish-on-cancel listener
	 * runs only if cancel is called on it. Any failure to show is ignored.
	 */
	private void showProgressDlg() {
		mPDialog = new ProgressDialog(this);
		mPDialog.setMessage(getResources().getString(R.string.wait));
		mPDialog.setIndeterminate(true);
		mPDialog.setCancelable(false);

		// Finish the activity when the progress dialog is cancelled
		mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		try {
			mPDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Dismisses only a dialog that is showing; on success the field is cleared, so a second call
	 * does nothing.
	 */
	private void dismissProgressDlg() {
		if (mPDialog != null && mPDialog.isShowing()) {
			try {
				mPDialog.dismiss();
				mPDialog = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The selection is saved before and restored after changing the transformation method, which
	 * keeps the cursor where the user left it.
	 */
	private void togglePasswordVisibility(EditText editText, boolean isVisible) {
		int cursorPosStart = editText.getSelectionStart();
		int cursorPosEnd = editText.getSelectionEnd();
		if (isVisible) {
			editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		editText.setSelection(cursorPosStart, cursorPosEnd);
	}

	/**
	 * Maps levels 0 to 3 to a label and an indicator image; getPasswordStrength only returns these
	 * four values.
	 */
	private void checkPasswordStrength(String pwd) {
		int strength = getPasswordStrength(pwd);

		if (strength == 0) {
			mTextStrength.setText(R.string.password_strength_too_short);
			mImageStrengthIndicator.setImageResource(R.drawable.bg_pwd_strength_short);
		} else if (strength == 1) {
			mTextStrength.setText(R.string.password_strength_weak);
			mImageStrengthIndicator.setImageResource(R.drawable.bg_pwd_strength_weak);
		} else if (strength == 2) {
			mTextStrength.setText(R.string.password_strength_good);
			mImageStrengthIndicator.setImageResource(R.drawable.bg_pwd_strength_good);
		} else if (strength == 3) {
			mTextStrength.setText(R.string.password_strength_strong);
			mImageStrengthIndicator.setImageResource(R.drawable.bg_pwd_strength_strong);
		}
	}

	/**
	 * Any level outside 0 to 3 falls back to the too-short hint.
	 */
	private int getPasswordStrengthHint(int strength) {
		switch (strength) {
		case 0:
			return R.string.password_hint_too_short;
		case 1:
			return R.string.password_hint_weak;
		case 2:
			return R.string.password_hint_good;
		case 3:
			return R.string.password_hint_strong;
		}
		return R.string.password_hint_too_short;
	}

	/**
	 * The title reuses whatever label checkPasswordStrength last wrote into mTextStrength, putting
	 * "Password" in front for level 0 and after the label for the other levels.
	 */
	private String getPasswordStrengthHintTitle(int strength) {
		if (strength == 0) {
			return "Password " + mTextStrength.getText().toString();
		} else {
			return mTextStrength.getText().toString() + " Password";
		}
	}

	/**
	 * Anything shorter than 8 characters is level 0 without calling zxcvbn. Otherwise the score is
	 * mapped as 0 or 1 to level 1, 2 or 3 to level 2, and 4 to level 3, so a score of 3 gives
	 * level 2 ("good").
	 */
	private int getPasswordStrength(String pwd) {
		if (pwd.length() < 8) {
			return 0;
		} else {
			// Use zxcvbn library to measure strength (score: 0-4)
			// here we redefined the strength (0-3) according to the score

			int zxcvbnScore = zxcvbn.measure(pwd).getScore();
			if (zxcvbnScore < 2) {
				return 1;
			} else if (zxcvbnScore < 4) {
				return 2;
			} else {
				return 3;
			}
		}
	}
}
