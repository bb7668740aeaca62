/*
 * Lists the accounts the user can sign in with and starts sign-in for the tapped one. onCreate
 * registers the broadcast receiver, sets up the adapter, then calls loadAccountList. When the
 * intent carries OIDC tokens, the stored token may first be force-refreshed, then one account-info
 * network job runs per stored token. Each reply arrives in mReceiver, which fills in names and
 * calls loopQueryAccount to start the next query, so only one query is in flight and fetchIndex
 * always points at it. At the end, OIDC accounts are merged with the saved credential accounts and
 * shown. Tapping a row calls performLogin, which either starts a trial-license sign-in whose reply
 * comes back through the same receiver, or hands the access token to LoginOIDC.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelsavio.SettingPage.TransferLicenseList;
import com.pelsavio.ikb.IKBConst;
import com.pelsavio.ikb.SupportDetailLink;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.provider.SsoTokenMetaData;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SsoLoginPage extends ToolbarActivity {

	private static final String LOG_TAG = "SsoLoginPage";

	/**
	 * Dialog IDs passed to showDialog and matched in onCreateDialog to choose which dialog to
	 * build.
	 */
	private static final int AVAILABLE_LICENSE_POPUP = 1020;
	private static final int TRANSFER_LICENSE_POPUP = 1019;
	private static final int LOCAL_INTENT_UNAVAILABLE = 10031;
	private static final int SERVICE_UNAVAILABLE = 10030;
	/**
	 * Built at the end of onCreate; the "sign in another" click listener uses it, and clicks can
	 * only arrive after onCreate returns.
	 */
	private LoginOIDC oidc;

	AlertDialog ConfirmDialog;
	String originalPid = "";
	ProgressDialog mPDialog = null;
	int mFromPage = -1;
	private NetworkJobManager mJobManager;
	boolean sign_in_create_show = true;
	public static final String EXTRA_OIDC_TOKENS = "oidc_tokens";
	String inputAK;
	boolean isJPVersion = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		Intent data = getIntent();
		// Defaults to -1. goBackToOriginalPage sends it back in the success broadcast and uses it
		// to decide whether to open the main screen.
		mFromPage = data.getIntExtra("from_page", -1);
		inputAK = data.getStringExtra("input_ak");

		mJobManager = NetworkJobManager.getInstance(this);
		originalPid = mJobManager.pid();
		setContentView(R.layout.sso_login_list_5);
		initToolbar(R.id.toolbar);
		Utils.requestPortraitForPhoneOnly(this);
		isJPVersion = GlobalConstraints.isJPBuild();
		listView = findViewById(R.id.sso_list);

		TextView signInAnother = findViewById(R.id.sign_in_another);
		signInAnother.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("name", "action_tap_another_account");
				EventHelper.getInstanse().sendEvent("EV_SSO", b);

				oidc.goToLoginPage();
			}
		});

		// The receiver and adapter must exist before loadAccountList. That method can fill the
		// adapter right away and starts jobs whose replies only mReceiver handles.
		registerReceiver();
		adapter = new ssoAdapter(this);
		listView.setAdapter(adapter);

		loadAccountList();
		oidc = new LoginOIDC.Builder(mFromPage).build(getSupportFragmentManager());
	}

	/**
	 * Tokens to query, in order; fetchIndex indexes the one whose query is in flight.
	 */
	private List<OIDCToken> pendingFetchList;
	/**
	 * Tokens whose account-info reply came back with a matching consumer account ID, with name,
	 * phone and email filled in.
	 */
	private List<OIDCToken> successFetchList;

	/**
	 * The intent's token list only decides which path runs; the tokens that are actually queried
	 * are re-read from SsoUtils.getOIDCTokenList.
	 */
	private void loadAccountList() {
		Intent intent = getIntent();
		List<OIDCToken> tokens = intent.getParcelableArrayListExtra(EXTRA_OIDC_TOKENS);
		pendingFetchList = new ArrayList<>();
		successFetchList = new ArrayList<>();
		// With no tokens in the intent, only saved credential accounts are shown. No progress
		// dialog is opened and nothing is fetched.
		if (tokens != null && tokens.size() > 0) {
			String token = SsoUtils.queryOIDCTokenFromLocal(this);
			showProgressDlg();
			Log.d(LOG_TAG, "loadAccountList token exists: " + !TextUtils.isEmpty(token));
			// A refresh is forced only when a local token exists and the auth state holds a
			// previous authorization response; otherwise the stored tokens are queried as they
			// are.
			if (!TextUtils.isEmpty(token) && AuthStateManager.getInstance(this).getCurrent().getLastAuthorizationResponse() != null) {
				TokenManager tokenManager = new TokenManager(this);
				tokenManager.forceTokenRefresh((success, error) -> {

					// On failure the list stays empty and only the progress dialog is closed. The
					// error dialog appears only when an error object is given, with the cause's
					// message appended after a space if there is one.
					if (success) {
						addTokensToPendingList();
					} else {
						Log.d(LOG_TAG, "refresh access token failed");
						if (error != null) {
							showOIDCErrorDialog(getString(R.string.server_unavailable_msg) + " " +
									(error.getCause() != null ? error.getCause().getMessage() : ""));
						}
						dismissProgressDlg();
					}
				});
			} else {
				Log.d(LOG_TAG, "loadAccountList no need refresh token");
				addTokensToPendingList();
			}
		} else {
			adapter.setAccountList(new ArrayList<>(getCredentialAccounts()));
		}
	}

	/**
	 * If no tokens are stored, the page goes straight to the login screen. Otherwise fetchIndex is
	 * reset to 0 and the first query starts, and the rest follow from the receiver.
	 */
	private void addTokensToPendingList() {
		pendingFetchList.addAll(SsoUtils.getOIDCTokenList(this));
		if (pendingFetchList.isEmpty()) {
			startLoginPage(false);
			finish();
		} else {
			Log.d(LOG_TAG, "addTokensToPendingList pendingFetchList.size() " + pendingFetchList.size());
			fetchIndex = 0;
			queryAccountInfo(0);
		}
	}

	private void showOIDCErrorDialog(String errorMsg) {
		new android.app.AlertDialog.Builder(this)
				.setTitle(R.string.server_eol_title)
				.setMessage(errorMsg)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
					dialogInterface.dismiss();
				})
				.create()
				.show();
	}

	private int fetchIndex;

	/**
	 * The job ID is recorded for this activity. The receiver's isResponseFrom check then accepts
	 * the matching succ or erro broadcast.
	 */
	private void queryAccountInfo(int index) {
		Log.d(LOG_TAG, "queryAccountInfo index " + index);
		OIDCToken token = pendingFetchList.get(index);
		JobIdManager.addJobId(this, mJobManager.QueryAccountInfoByConsumerAccountID(false, token.getCAID(), token.accessToken));
	}

	/**
	 * Returns an empty set when the saved JSON is empty. Duplicates are dropped by
	 * AccountItemWrapper.equals, which compares consumer account IDs within the same item class.
	 */
	private Set<AccountItemWrapper> getCredentialAccounts() {
		Set<AccountItemWrapper> accountItemWrapperList = new HashSet<>();
		String json = SharedFileControl.getCredentiaList();
		if (!TextUtils.isEmpty(json)) {
			List<CredentialAccount> parsedList = Utils.parseJsonToList(json, CredentialAccount.class);
			for (int i = 0; i < parsedList.size(); i++) {
				CredentialAccount a = parsedList.get(i);
				accountItemWrapperList.add(new ClientTokenAccountItem(a));
			}
		}
		return accountItemWrapperList;
	}

	/**
	 * Called after each reply, whether it succeeded or failed. With 3 pending tokens, the reply
	 * for index 2 raises fetchIndex to 3, which is not below 3, so the list is built.
	 */
	private void loopQueryAccount() {
		fetchIndex++;
		Log.d(LOG_TAG, "loopQueryAccount fetchIndex " + fetchIndex + ", pendingFetchList.size " + pendingFetchList.size());
		if (fetchIndex < pendingFetchList.size()) {
			queryAccountInfo(fetchIndex);
		} else {
			// A HashSet, so row order follows hash order, not fetch order. Because equals also
			// compares classes, an OIDC item and a credential item with the same consumer account
			// ID both stay.
			Set<AccountItemWrapper> list = new HashSet<>();
			if (successFetchList != null) {
				for (OIDCToken it : successFetchList) {
					list.add(new OIDCAccountItem(it));
				}
			}
			list.addAll(getCredentialAccounts());

			adapter.setAccountList(new ArrayList<>(list));
			dismissProgressDlg();
			// With no account from either source, the user is sent to the login screen, which also
			// closes this page.
			if (list.size() == 0) {
				startLoginPage(true);
			}
		}
	}

	/**
	 * Picks the from_page value the login activity gets: 115, or 105 together with the
	 * manual_login flag, depending on sign_in_create_show.
	 */
	private void startLoginPage(boolean autoLoginFailed) {
		Intent goLoginPage = new Intent();
		goLoginPage.setClass(SsoLoginPage.this, LoginOIDCActivity.class);
		if (!sign_in_create_show) {
			goLoginPage.putExtra("from_page", 115);
		} else {
			goLoginPage.putExtra("from_page", 105);
			goLoginPage.putExtra("manual_login", true);
		}
		startActivity(goLoginPage);
		finish();
	}

	private ssoAdapter adapter;
	private ListView listView;
	/**
	 * Row mode: EditMode shows each row's delete icon and turns off tap-to-login; SSOMode hides
	 * the icon and lets a tap start sign-in.
	 */
	final int SSOMode = 0;
	final int EditMode = 1;
	int Mode = SSOMode;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String Action = intent.getAction();
			Log.d(LOG_TAG, "receive action " + Action);

			// Drops broadcasts that answer jobs not recorded for this activity.
			if(!JobIdManager.isResponseFrom(SsoLoginPage.this, intent)) return;

			// The trial-license reply for a tapped credential account. The tapped email is saved
			// as the account, then a transfer-license query starts, recorded under oidc rather
			// than this activity. The progress dialog stays open here.
			if (Action.equals("com.pelsavio.SignInTrialLicenseRequest.succ")) {
				JobResult result = JobResult.getJobResult(intent.getExtras());
				if (result == null) return;

				NetworkJobManager.LicenseInformation lr = (NetworkJobManager.LicenseInformation) result.result;
				Log.d(LOG_TAG, "login sucess:status:" + lr.licenseStatus + " ,expireDate:" + lr.expireDate + " ,bizType:" + lr.bizType + " ,autoRenew:" + lr.autoRenew);
				PreferenceHelper pref = PreferenceHelper.getInstance(SsoLoginPage.this);

				pref.setAccount(mAccount);
				JobIdManager.addJobId(oidc, mJobManager.QueryTransferLicensesbyCAID(false, pref.getConsumerAccountID()));
			} else if (Action.equals("com.pelsavio.SignInTrialLicenseRequest.erro")) {
				dismissProgressDlg();
				showDialog(SERVICE_UNAVAILABLE);
			} else if (Action.equals("com.pelsavio.GetCredentialByClienToken.erro")) {
				dismissProgressDlg();
				showDialog(SERVICE_UNAVAILABLE);
			}  else if (Action.equals("com.pelsavio.GetAuthKeyByCredentialRequest.erro")) {
				dismissProgressDlg();
				showDialog(SERVICE_UNAVAILABLE);
			} else if (TextUtils.equals("com.pelsavio.QueryAccountInfoByConsumerAccountID.succ", Action)) {
				JobResult result = JobResult.getJobResult(intent.getExtras());
				String json = (String) result.result;
				JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);

				String email = jsonObject.get("email").getAsString();
				String lastName = jsonObject.get("last_name").getAsString();
				String firstName = jsonObject.get("first_name").getAsString();
				String phone = "";
				if (jsonObject.has("passwordless_sms_phone_number")) {
					phone = jsonObject.get("passwordless_sms_phone_number").getAsString();
				}
				String caid = jsonObject.get("consumer_account_id").getAsString();
				// The reply belongs to the query at fetchIndex. The token is filled in and kept
				// only if the returned consumer account ID matches its own; either way the loop
				// moves on.
				OIDCToken oidcToken = pendingFetchList.get(fetchIndex);
				if (oidcToken != null && Objects.equals(caid, oidcToken.getCAID())) {
					oidcToken.firstName = firstName;
					oidcToken.lastName = lastName;
					oidcToken.phone = phone;
					oidcToken.email = email;
					successFetchList.add(oidcToken);
				}
				loopQueryAccount();
			} else if (TextUtils.equals("com.pelsavio.QueryAccountInfoByConsumerAccountID.erro", Action)) {
				// A failed lookup leaves that token out of the list, and the remaining tokens are
				// still queried.
				loopQueryAccount();
			} else if (TextUtils.equals("com.pelsavio.wifiprotection.EULA_FINISH", Action)) {
				finish();
			}
		}
	};

	/**
	 * Tells listeners that login succeeded and where the flow started. Entries from pages 105, 112
	 * and 113 also open the main activity before this page closes.
	 */
	private void goBackToOriginalPage() {
		Intent intent = new Intent("com.tmmssuite.consumer.login.success");
		intent.putExtra("from_page", mFromPage);
		sendBroadcast(intent);
		if (mFromPage == 105 || mFromPage == 112 || mFromPage == 113) {
			Intent startMain = new Intent(this, TMPWPMainActivity.class);
			startActivity(startMain);
		}
		finish();
	}

	private void goToTransferPage() {
		Intent goTransferPage = new Intent();
		goTransferPage.setClass(this, TransferLicenseList.class);
		SsoLoginPage.this.finish();
		startActivity(goTransferPage);
	}

	/**
	 * The filter requires the package name as a category, so only broadcasts carrying it match.
	 * Registration is on the application context, which outlives this activity, so onDestroy must
	 * unregister.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
		filter.addAction("com.pelsavio.GetCredentialByClienToken.erro");
		filter.addAction("com.pelsavio.SignInTrialLicenseRequest.succ");
		filter.addAction("com.pelsavio.SignInTrialLicenseRequest.erro");
		filter.addAction("com.pelsavio.QueryAccountInfoByConsumerAccountID.succ");
		filter.addAction("com.pelsavio.QueryAccountInfoByConsumerAccountID.erro");
		filter.addAction("com.pelsavio.wifiprotection.EULA_FINISH");
		filter.addCategory(getPackageName());
		BroadcastReceiverHelper.registerReceiverCompat(
				getApplicationContext(), mReceiver, filter, true);
	}

	private void unregisterReceiver() {
		try {
			// Any exception from unregistering is ignored so onDestroy still completes.
			BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the progress dialog here keeps it from outliving the activity window.
		dismissProgressDlg();
		unregisterReceiver();
	}

	@Override
	public void onBackPressed() {
		// super finishes the page as usual. In a reauth flow, the login activity is also opened
		// with action 1, and the token stored under OIDC_URI is deleted.
		super.onBackPressed();
		boolean reauth = getIntent().getBooleanExtra("reauth", false);
		if (reauth) {
			Intent goLoginPage = new Intent(this, LoginOIDCActivity.class);
			goLoginPage.putExtra("action", 1);
			startActivity(goLoginPage);
			SsoUtils.deleteOIDCToken(this, SsoTokenMetaData.OIDC_URI);
			Log.d(LOG_TAG, "cancel reauth sso login");
		}
	}

	String sso_credential = "";
	/**
	 * Static, so it is shared by all instances. performLogin sets it to the tapped account's
	 * email, and the trial-license success branch saves it as the account.
	 */
	static String mAccount;

	/**
	 * Dialogs are built here by ID. Both "unable to contact" dialogs close the page on OK, the
	 * back key or the search key.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			case LOCAL_INTENT_UNAVAILABLE:
				dialog = new AlertDialog.Builder(SsoLoginPage.this)
						.setTitle(R.string.unable_contact_tm)
						.setMessage(R.string.unable_connect_internet).setCancelable(true)
						.setPositiveButton(R.string.ok, (dialog1, whichButton) -> {
							dialog1.dismiss();
							finish();
						}).setOnKeyListener((dialog12, keyCode, event) -> {
							if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
									|| event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								finish();
								return true;
							}
							return false;
						}).create();
				break;

			case SERVICE_UNAVAILABLE:
				LayoutInflater inflater = getLayoutInflater();
				View partefView = inflater.inflate(R.layout.ikb_dialog_message, null);
				TextView txtMsg = partefView.findViewById(R.id.tv_dialog_message);
				SupportDetailLink ikbLink = partefView.findViewById(R.id.ikb_support_link);
				String url = IKBConst.generateIKBUrl(this, "Support", "Community");
				txtMsg.setText(R.string.server_unavailable_msg);
				ikbLink.setSupportURL(url);

				dialog = new AlertDialog.Builder(SsoLoginPage.this)
						.setTitle(R.string.unable_contact_tm)
						.setView(partefView).setCancelable(true)
						.setPositiveButton(R.string.ok, (dialog1, whichButton) -> {
							// Before the page closes, a fake-account sign-in is started unless the
							// user is already logged in with a real or fake account.
							if (!mJobManager.isLogin() && !mJobManager.isLoginWithFakeAccount()) {
								mJobManager.startFakeSignIn(false);
							}
							dialog1.dismiss();
							finish();
						}).setOnKeyListener((dialog12, keyCode, event) -> {
							if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
									|| event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								finish();
								return true;
							}
							return false;
						}).create();
				break;

			// "Next" opens the transfer list and "cancel" returns to the original page. The key
			// listener consumes every key, and back only dismisses the dialog without navigating.
			case TRANSFER_LICENSE_POPUP:
				dialog = new AlertDialog.Builder(SsoLoginPage.this)
						.setTitle(R.string.transfer_license_popup_title)
						.setMessage(R.string.transfer_license_popup_content)
						.setCancelable(true)
						.setPositiveButton(R.string.next, (dialog1, whichButton) -> {
							goToTransferPage();
							dialog1.dismiss();
						}).setNegativeButton(R.string.cancel_button, (dialog1, whichButton) -> {
							goBackToOriginalPage();
							dialog1.dismiss();
						}).setOnKeyListener((dialog12, keyCode, event) -> {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog12.dismiss();
							}
							return true;
						}).create();
				break;

			// Behaves like the transfer popup; only the title and message text differ.
			case AVAILABLE_LICENSE_POPUP:
				dialog = new AlertDialog.Builder(SsoLoginPage.this)
						.setTitle(R.string.available_license_popup_title)
						.setMessage(R.string.available_license_popup_content)
						.setCancelable(true)
						.setPositiveButton(R.string.next, (dialog1, whichButton) -> {
							goToTransferPage();
							dialog1.dismiss();
						}).setNegativeButton(R.string.cancel_button, (dialog1, whichButton) -> {
							goBackToOriginalPage();
							dialog1.dismiss();
						}).setOnKeyListener((dialog12, keyCode, event) -> {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog12.dismiss();
							}
							return true;
						}).create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	/**
	 * Returns false when there is no connectivity service or no active network; otherwise it
	 * returns whether the active network is connected.
	 */
	public boolean isNetAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		}

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			boolean Status = info.isConnected();
			Log.w("TransferLicenseList", "Netowrk status is " + Status);
			return Status;
		}
		return false;

	}

	/**
	 * Creates a new non-cancelable dialog on each call and replaces the reference. An exception
	 * from show is ignored.
	 */
	private void showProgressDlg() {
		mPDialog = new ProgressDialog(this);
		mPDialog.setMessage(getResources().getString(R.string.wait));
		mPDialog.setIndeterminate(true);
		mPDialog.setCancelable(false);
		try {
			mPDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The reference is cleared even if dismiss throws, so later calls do nothing.
	 */
	private void dismissProgressDlg() {
		if (mPDialog != null) {
			try {
				mPDialog.dismiss();
				mPDialog = null;
			} catch (Exception e) {
				mPDialog = null;
			}
		}
	}

	/**
	 * Holds one row's views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		public ViewHolder(TextView title, TextView credential, ImageView deleteBtn) {
			this.txtTitle = title;
			this.txtCredential = credential;
			this.ssoDelete = deleteBtn;
		}

		TextView txtCredential;
		TextView txtTitle;
		ImageView ssoDelete;
	}

	/**
	 * A common view over OIDC tokens and saved credential accounts, so the adapter can show and
	 * log in with either kind.
	 */
	private abstract static class AccountItemWrapper {
		abstract String getEmail();

		abstract String getPhone();

		abstract public String getFirstName();

		abstract public String getLastName();

		abstract public String getCAID();

		abstract public int type();

		public static final int OIDC = 1;
		public static final int CLIENT_TOKEN = 2;

		public boolean isOIDCToken() {
			return type() == OIDC;
		}

		public boolean isClientToken() {
			return type() == CLIENT_TOKEN;
		}

		/**
		 * Two items are equal only if they are the same concrete class and have equal consumer
		 * account IDs; hashCode uses just the ID, which keeps it consistent with this.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			AccountItemWrapper that = (AccountItemWrapper) o;
			return Objects.equals(getCAID(), that.getCAID());
		}

		@Override
		public int hashCode() {
			return Objects.hash(getCAID());
		}

		/**
		 * On JP builds only the last name is used, and only if it is not blank. Elsewhere the
		 * result is "First Last": first " Ann", last "Lee" gives "Ann Lee", and a last name alone
		 * gives " Lee" with a leading space.
		 */
		public String getName() {
			StringBuilder sb = new StringBuilder();
			if (GlobalConstraints.isJPBuild()) {
				if (getLastName() != null && !getLastName().trim().isEmpty()) {
					sb.append(getLastName());
				}
			} else {
				if (!TextUtils.isEmpty(getFirstName())) {
					sb.append(getFirstName().trim());
				}
				if (!TextUtils.isEmpty(getLastName())) {
					sb.append(" ").append(getLastName().trim());
				}
			}

			return sb.toString();
		}

		/**
		 * The phone number is preferred over email. Credential items never have a phone, so they
		 * always show their email.
		 */
		public String getEmailOrPhone() {
			String ret;
			if (!TextUtils.isEmpty(getPhone())) {
				ret = getPhone();
			} else {
				ret = getEmail();
			}
			return ret;
		}

	}

	/**
	 * Wraps one entry from the saved credential list. performLogin signs in with its consumer
	 * account ID through the trial-license job.
	 */
	private static class ClientTokenAccountItem extends AccountItemWrapper {

		private final CredentialAccount accountObject;

		public ClientTokenAccountItem(CredentialAccount obj) {
			accountObject = obj;
		}

		@Override
		public String getFirstName() {
			return accountObject.accountInfo.firstName;
		}

		@Override
		public String getLastName() {
			return accountObject.accountInfo.lastName;
		}

		@Override
		public String getEmail() {
			return accountObject.accountInfo.email;
		}

		@Override
		public String getPhone() {
			return null;
		}

		@Override
		public String getCAID() {
			return accountObject.caid;
		}

		@Override
		public int type() {
			return CLIENT_TOKEN;
		}
	}

	/**
	 * Wraps an OIDC token whose name, email and phone fields the receiver filled from the
	 * account-info reply.
	 */
	private static class OIDCAccountItem extends AccountItemWrapper {

		private final OIDCToken token;

		public OIDCAccountItem(OIDCToken obj) {
			token = obj;
		}

		@Override
		public String getFirstName() {
			return token.firstName;
		}

		@Override
		public String getLastName() {
			return token.lastName;
		}

		@Override
		public String getEmail() {
			return token.email;
		}

		@Override
		public String getPhone() {
			return token.phone;
		}

		@Override
		public String getCAID() {
			return token.getCAID();
		}

		public String getAccessToken() {
			return token.accessToken;
		}

		@Override
		public int type() {
			return OIDC;
		}
	}

	private class ssoAdapter extends BaseAdapter {
		private final List<AccountItemWrapper> accountList = new ArrayList<>();
		private LayoutInflater myInflater;

		public ssoAdapter(Context c) {
			myInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return accountList.size();
		}

		@Override
		public Object getItem(int position) {
			return accountList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its holder when given one. The delete icon, title and click
		 * handler are set on every bind, so a recycled row never keeps the previous item's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AccountItemWrapper representedItem = accountList.get(position);
			ViewHolder holder;
			View ret;
			if (convertView == null) {
				ViewHolder tmpHolder;

				ret = myInflater.inflate(R.layout.sso_login_item, null);

				tmpHolder = new ViewHolder(
						(TextView) ret.findViewById(R.id.title),
						(TextView) ret.findViewById(R.id.credential_id),
						(ImageView) ret.findViewById(R.id.sso_delete_btn));
				holder = tmpHolder;
				ret.setTag(holder);
			} else {
				ret = convertView;
				holder = (ViewHolder) ret.getTag();
			}

			if (Mode == EditMode) {
				holder.ssoDelete.setVisibility(View.VISIBLE);
			} else {
				holder.ssoDelete.setVisibility(View.GONE);
			}

			String name = representedItem.getName();
			// The title view is hidden when the name is empty, so the row shows only the email or
			// phone.
			if (TextUtils.isEmpty(name)) {
				holder.txtTitle.setVisibility(View.GONE);
			} else {
				holder.txtTitle.setVisibility(View.VISIBLE);
				holder.txtTitle.setText(name);
			}
			holder.txtCredential.setText(representedItem.getEmailOrPhone());

			// The mode is checked at click time, not bind time, so switching modes takes effect
			// without rebinding.
			ret.setOnClickListener(v -> {
				if (Mode == SSOMode) {
					performLogin(representedItem);
				}
			});
			return ret;
		}

		/**
		 * Copies the entries into the adapter's own list and redraws, so later changes to the
		 * caller's list are not shown.
		 */
		public void setAccountList(List<AccountItemWrapper> list) {
			accountList.clear();
			accountList.addAll(list);
			this.notifyDataSetChanged();
		}

		/**
		 * The email is stored before either path runs, because the trial-license reply reads it
		 * from mAccount. A credential item starts a trial-license sign-in for its consumer account
		 * ID behind a progress dialog. An OIDC token whose URI equals OIDC_URI logs in directly;
		 * any other token goes through token exchange.
		 */
		private void performLogin(AccountItemWrapper account) {
			Bundle b = new Bundle();
			b.putString("name", "action_tap_auto_signin");
			EventHelper.getInstanse().sendEvent("EV_SSO", b);

			mAccount = account.getEmail();
			if (account.isClientToken()) {
				ClientTokenAccountItem a = (ClientTokenAccountItem) account;
				Log.d(LOG_TAG, "credential_id:" + a.accountObject.credentialId + ", email: " + account.getEmail());
				showProgressDlg();
				JobIdManager.addJobId(SsoLoginPage.this, mJobManager.SigninTrialLicense(false, a.accountObject.caid));
			} else {
				OIDCAccountItem item = (OIDCAccountItem) account;
				if (item.token.uri.equals(SsoTokenMetaData.OIDC_URI)) {
					oidc.loginWithToken(item.getAccessToken());
					oidc.sendStartSignInEvent();
				} else {
					oidc.tokenExchange(item.getAccessToken());
				}
			}

		}
	}
}
