/*
 * Runs a sign-in popup that checks a password for a preset account and then decides where
 * licensing goes next. A submitted password starts a credential job on NetworkJobManager, and
 * signInReceiver handles the job's success and error broadcasts. On success it saves the account
 * and queries transfer licenses, then either finishes, claims a seat automatically through
 * autoFindSeat, or shows a transfer or available-license dialog. The "from" value read in onCreate
 * changes the titles, what cancel does and whether the license-change flag is cleared. The result
 * code set for the caller records whether the sign-in succeeded and whether the account already
 * holds an unexpired full license.
 */
package com.pelsavio.Login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.SettingPage.TransferLicenseList;
import com.pelsavio.ikb.IKBConst;
import com.pelsavio.ikb.SupportDetailLink;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInPopupActivity extends Activity {
    /**
     * Result codes 100 to 103 below reach the caller through setResult; PASSWORD_CANCEL comes from
     * the cancel button or the back key, the others from a successful sign-in.
     */
    public static final String SIGN_IN = "sign_in";
    public static final String ACCOUNT = "account";
    public static final int PASSWORD_RIGHT = 100;
    public static final int PASSWORD_WRONG = 101;
    public static final int PASSWORD_CANCEL = 102;
    public static final int PASSWORD_RIGHT_AND_FULL_LICENSE = 103;
    /**
     * Holds the error code that opened the end-of-life dialog; it starts at -1 and is set only in
     * the token error branch.
     */
    public int eol_eos_type = -1;

    private static final String LOG_TAG = LogInformation.makeLogTag(SignInPopupActivity.class);
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_EOL_ERROR = 274;
    private static final int INTENT_UNAVAILABLE = 1016;
    private static final int LOCAL_INTENT_UNAVAILABLE = 1017;
    private static final int TRANSFER_LICENSE_POPUP = 1019;
    private static final int AVAILABLE_LICENSE_POPUP = 1020;

    private EditText password_chk_edit;
    private Button password_chk_ok;
    private Button password_chk_cancel;
    private TextView password_chk_notes;
    private CheckBox password_visibility_checkbox;
    private TextView forget_password_link;
    private TextView signin_account;
    private TextView tv_error_msg;
    private TextView alertTitle;
    /**
     * Account taken from the launch intent; it is masked for display, put into the forgot-password
     * URL, sent with the password and saved only after a successful sign-in.
     */
    private String account;

    ProgressDialog mPDialog;
    PreferenceHelper mPreHelper;
    /**
     * Id of the running credential job, kept so the progress dialog's cancel handler can pass it
     * to cancelLogin.
     */
    String mJobID = null;
    private NetworkJobManager mJm = null;
    /**
     * Launch context from the "from_page" extra, 4 when missing; 3 marks a license change.
     */
    private int from;

    /**
     * Called with the transfer-license query's extras when the manager reports auto-find-seat. It
     * reads the result as a JSON array string, builds a LicenseObject from element 0 and requests
     * that license be used on a seat. The outcome then arrives as a UseFullLicenseOnSeatRequest
     * broadcast.
     */
    public void autoFindSeat( Bundle extras ){    	
    	Log.d(LOG_TAG, "auto find seat");
    	JobResult result = JobResult.getJobResult(extras);
		// Without a job result there is nothing to claim, so the popup closes.
		if( result == null ) {
			this.finish();
			return;
		}

		try{
	    	JSONArray jsonArr = new JSONArray( (String)result.result );
	    	// An empty array also throws JSONException here, which lands in the catch and closes
	    	// the popup.
	    	JSONObject jo = jsonArr.getJSONObject(0);
	    	NetworkJobManager.LicenseObject lo = new NetworkJobManager.LicenseObject(jo);
	    	
	    	this.showProgressDlg();
	    	mJm.UseFullLicenseOnSeatRequest( false, lo.license_id);
    	}catch( JSONException ex){
    		finish();
    		Log.e( "Transfererror", "jsonerr" + ex.getMessage());
    	}    	
    	
    }
    
    /**
     * Only checks length: the whole string must be 4 to 50 characters that are not line
     * terminators. For example, "abc" fails at 3, while 50 characters pass and 51 fail.
     */
    public static boolean isPassword( String str ){
    	Pattern pt = Pattern.compile("^.{4,50}$");
    	Matcher mc = pt.matcher(str);
    	return mc.matches();
    }
    
    private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
				return;
			}
            Log.d(LOG_TAG, "signInReceiver onReceive :"+action);
            // Every handled action ends the current wait, so the progress dialog is dismissed
            // before branching.
            dismissProgressDlg();

            if ( "com.pelsavio.GenerateAccessTokenRequest.succ".equals(action)) {
				JobResult result = JobResult.getJobResult(intent.getExtras());
				if( result == null )
					return;

				NetworkJobManager.LicenseInformation info = (NetworkJobManager.LicenseInformation)result.result;

				Log.d(LOG_TAG, "login sucess:status:" + info.licenseStatus+ " ,expireDate:"+info.expireDate+
						" ,bizType:"+info.bizType+
	            		" ,autoRenew:"+info.autoRenew
	            		);	 
				
				// The result code depends on the license state the manager holds after the token
				// job: 103 for an unexpired full license, otherwise 100.
				if ( mJm.isUnexpiredFullLicense()){
				     SignInPopupActivity.this.setResult(PASSWORD_RIGHT_AND_FULL_LICENSE, getIntent()); 
				}
				else{
					 SignInPopupActivity.this.setResult(PASSWORD_RIGHT, getIntent()); 
				}
				
				PreferenceHelper prefsHelper = PreferenceHelper.getInstance(SignInPopupActivity.this);
				// The account is stored only here, so a failed or cancelled sign-in leaves the
				// saved account as it was.
				prefsHelper.setAccount(account);//if login success, save the account
            	// Chains a second job, the transfer-license query by consumer account id; its
            	// broadcasts arrive back in this receiver.
            	mJm.QueryTransferLicensesbyCAID(false, prefsHelper.getConsumerAccountID());

			}

			else if ("com.pelsavio.GenerateAccessTokenRequest.erro".equals(action)) {
				Log.e(LOG_TAG, "receive ServiceConfig.JOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENT");
				JobResult result = JobResult.getJobResult(intent.getExtras());
				if( result == null )
					return;

				int err = (Integer)result.result;
				Log.e(LOG_TAG, "err:" + err);
				// Code 1001 shows the server-unavailable dialog, 95000505 shows an inline
				// incorrect-password message, and the three codes below open the end-of-life
				// dialog. Any other code only clears the progress dialog and leaves the popup open
				// for another try.
				if (err == 1001) {
					showDialog(INTENT_UNAVAILABLE);
				} else if( err == 95000505 ){
					tv_error_msg.setVisibility(View.VISIBLE);
	    			tv_error_msg.setText(R.string.incorrect_password);
				} else if(err == 95000606 || err == 95000518 || err == 95000519) {
					eol_eos_type = err;
					showDialog(DIALOG_EOL_ERROR);
				} 
			}
             else if(action.equals("com.pelsavio.QueryTransferLicensesByCAID.succ")){
				 dismissProgressDlg();
				 // 3: opened for a license change
				 if (from == 3) {
					 // A license-change launch clears the pending license-change flag once the
					 // query succeeds, whatever branch follows.
					 mPreHelper.setLicenseChange(false);
					 boolean eligible = mJm.isTranserable();
					 boolean isAvalibleSeat = PreferenceHelper
							 .getInstance(SignInPopupActivity.this)
							 .HaveAvalibleSeat();
					 // if there is enough seat transfer is auto do it.If not,
					 // show the transfer UI
					 boolean isSeatAutoTransfer = mJm.isAutoFindSeat();
					 // Decision order for both launch types: an unexpired full license finishes at
					 // once; otherwise a non-eligible account finishes; otherwise auto-find-seat
					 // claims a seat, and failing that the dialog depends on whether a seat is
					 // available.
					 if (!mJm.isUnexpiredFullLicense()) {
						 if (eligible) {
							 if (isSeatAutoTransfer) {
								 Log.d(LOG_TAG, "Login: auto find seat");
								 autoFindSeat(intent.getExtras());
							 } else {
								 if (!isAvalibleSeat) {// no available seat
									 Log.d(LOG_TAG,
											 "Login: No AvailableTMMSLicense and no AvailableTiLicense");
									 showDialog(TRANSFER_LICENSE_POPUP);
								 } else {
									 Log.d(LOG_TAG,
											 "Login -> show AVAILABLE_LICENSE_POPUP");
									 showDialog(AVAILABLE_LICENSE_POPUP);
								 }

							 }
						 } else {// no eligible
							 finish();
						 }
					 } else {
						 // has unexpired full, main page
						 finish();
					 }
				 }
				 else{
					 boolean eligible = mJm.isTranserable();
					 boolean isAutoFind = mJm.isAutoFindSeat();
					 boolean isAvalibleSeat = PreferenceHelper
							 .getInstance(SignInPopupActivity.this)
							 .HaveAvalibleSeat();
					 // if there is enough seat transfer is auto do it.If not,
					 // show the transfer UI
					 if (mJm.isUnexpiredFullLicense()) {
						 Log.d(LOG_TAG,
								 "this account has full license, go to main UI direclty");
						 finish();

					 } else {
						 if (!eligible) {
							 // not eligible, go to main page
							 finish();
						 } else {// eligible
							 if (isAutoFind) {
								 autoFindSeat(intent.getExtras());
							 } else {
								 if (!isAvalibleSeat) {// no available seat
									 showDialog(TRANSFER_LICENSE_POPUP);
								 } else {
									 showDialog(AVAILABLE_LICENSE_POPUP);
								 }

							 }
						 }
					 }
					 Log.d(LOG_TAG,"in sign in pop up, after sign in successfully, then check the input AK has availale seat? the AK type is AC or GK?");
				 }
			}
			else if( action.equals("com.pelsavio.QueryTransferLicensesByCAID.erro")){
				// A failed license query shows the server-unavailable dialog; the result code set
				// on token success still stands.
				dismissProgressDlg();				
	        	showDialog(INTENT_UNAVAILABLE);
			
			}	
			else if("com.pelsavio.UseFullLicenseOnSeatRequest.succ".equals(action)){
				dismissProgressDlg();// remove progress dialog
				finish();
			}
			else if("com.pelsavio.UseFullLicenseOnSeatRequest.erro".equals(action)){
				dismissProgressDlg();
				 // When the automatic seat claim fails, the user is sent to the same choice as the
				 // manual path: the transfer dialog without a free seat, the available-license
				 // dialog with one.
				 if( !mPreHelper.HaveAvalibleSeat() ){// no available seat
					 Log.d(LOG_TAG,"Login: No AvailableTMMSLicense and no AvailableTiLicense");
					 showDialog(TRANSFER_LICENSE_POPUP);					 
				 }else{
					 Log.d(LOG_TAG,"Login -> show AVAILABLE_LICENSE_POPUP");
					 showDialog(AVAILABLE_LICENSE_POPUP);
				 }
			}
			
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and buildViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Keeps the popup open when the user touches outside it, so a sign-in result cannot be
        // lost that way.
        this.setFinishOnTouchOutside(false);
        mJm = NetworkJobManager.getInstance(getApplicationContext());
        mPreHelper = PreferenceHelper.getInstance(getApplicationContext());

        Intent it = new Intent();
        it = getIntent();
        from = it.getIntExtra( "from_page", 4 );
        account = it.getStringExtra( ACCOUNT );
        // The receiver is registered before the views exist; nothing can start a job until the
        // views and their listeners are built.
        registerReceiver();
        buildViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver();
	}

	private void buildViews(){
    	setContentView(R.layout.password_check);
		
    	alertTitle = (TextView)findViewById(R.id.alertTitle);
    	signin_account = (TextView)findViewById(R.id.signin_account);
    	this.password_chk_edit = (EditText)findViewById(R.id.password_chk_edit);
    	password_visibility_checkbox = (CheckBox)findViewById(R.id.checkbox_pwd);
    	this.password_chk_ok = (Button)findViewById(R.id.password_chk_ok);
    	this.password_chk_cancel = (Button)findViewById(R.id.password_chk_cancel);
    	this.password_chk_notes = (TextView)findViewById(R.id.password_chk_notes);
    	forget_password_link = (TextView)findViewById(R.id.forget_password_link);
    	this.tv_error_msg = (TextView)findViewById(R.id.tv_error_msg);
    	
    	this.password_chk_ok.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		startCheckPassword();
        	}        	
        });
    	
    	this.password_chk_edit.setHint(R.string.password);
    	// Acts only on ACTION_DOWN, so one Enter or D-pad center press submits once. Returning
    	// true consumes that press, while the matching up event and every other key pass through.
    	this.password_chk_edit.setOnKeyListener( new View.OnKeyListener() {
        	@Override
        	public boolean onKey( View v, int keyCode, KeyEvent event) {
        		if( event.getAction() == KeyEvent.ACTION_DOWN ){
        			if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        					keyCode == KeyEvent.KEYCODE_ENTER ){
        				InputMethodManager imm = (InputMethodManager)SignInPopupActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        				if( imm != null )
        					imm.hideSoftInputFromWindow(SignInPopupActivity.this.password_chk_edit.getWindowToken(), 0);
        				startCheckPassword();
        				return true;
        			}
        		}
        		return false;
        	}
        });
        
        password_visibility_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {        	
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// The selection is saved before the transformation method is swapped and restored
        		// after it, so showing or hiding the password keeps the cursor where it was.
        		int selectionStart = password_chk_edit.getSelectionStart();
                int selectionEnd =  password_chk_edit.getSelectionEnd();
        		if (isChecked) {
        			password_chk_edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());    			
        		} else {
        			password_chk_edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        		}
        		password_chk_edit.setSelection(selectionStart, selectionEnd);
        	}
        });
    	
    	SharedFileControl.setContext(this.getApplicationContext());
		// The device locale string is mapped through LangMapping and then put into the
		// forgot-password URL together with the account.
		String language = getResources().getConfiguration().locale.toString();		
        language = LangMapping.getMapLang(language);

        if( from == 3 ){
				alertTitle.setText(R.string.license_change_signin_title);
				password_chk_notes.setText(R.string.license_change_signin_message);			
        }
        else{        	
        	alertTitle.setText(R.string.sign_in);
        	password_chk_notes.setText(R.string.prefill_email_dialog_content);
        }
        
		// Masks the part before "@" and keeps "@" and the domain. A one-character local part
		// becomes "*", a two-character one keeps its first letter ("ab" gives "a*"), and longer
		// ones keep two letters plus "***" ("abcdef" gives "ab***").
		if( !"".equals(account) ){
			String[] accounts = account.split("@");
			int len = accounts[0].length();
			String newAccount;
			if( len == 1 ){
				newAccount = "*@" + account.split( "@" )[1];
			}else if( len == 2 ){
				newAccount = accounts[0].substring(0, 1) + "*@" + account.split( "@")[1];
			}else{
				newAccount = accounts[0].substring(0,2) + "***@" + account.split( "@")[1];
			}
			signin_account.setText(newAccount);
		}
		
        password_chk_ok.setText(R.string.sign_in);
        
        final String url = getString( R.string.forget_password_url, language, account );
    	forget_password_link.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse(url));
        		startActivity(intent);
        	}    		
        });    	
    	
    	this.password_chk_cancel.setOnClickListener( new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// A license-change launch clears the flag and finishes without setting a result
        		// code; other launches return PASSWORD_CANCEL.
        		if( from == 3 )
        		{
        			mPreHelper.setLicenseChange(false);
        			finish();
        		}
        		else{
        			setResult(PASSWORD_CANCEL, getIntent()); 
        			finish();
        		}        		
        	}
        });
    	    	
    	// enable soft keyboard
    	Utils.showSoftInput(password_chk_edit);
    	
    	// set layout
    	DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The popup is 80 percent of the screen width; on a 1080-pixel-wide screen lp.width
        // becomes 864.
        lp.width = (int) (dm.widthPixels * 0.8);                    
        getWindow().setAttributes(lp);        
    }
	
    /**
     * Checks run in order: empty input shows "text required", a length outside 4 to 50 shows
     * "incorrect password", and no network opens the local connection dialog. Only then does it
     * start the credential job, keep its id and show the progress dialog. The reply arrives
     * through signInReceiver.
     */
    public void startCheckPassword(){
    	String pwd = password_chk_edit.getText().toString();
    	if( password_chk_edit.getText().toString().length() < 1 ){
    		tv_error_msg.setVisibility(View.VISIBLE);
			tv_error_msg.setText(R.string.text_required);
    	}else if(!isPassword(pwd)){
    		tv_error_msg.setVisibility(View.VISIBLE);
			tv_error_msg.setText(R.string.incorrect_password);
    	}
    	else if( !this.isNetAvailable(this) ){
			showDialog( LOCAL_INTENT_UNAVAILABLE );
		}else{
			mJobID = mJm.startCreateCredentialWithoutToken( false,account,
					password_chk_edit.getText().toString());
			showProgressDlg();
		}
    	
    }
    
    /**
     * Each dialog is built here from its id the first time showDialog asks for it. The confirm and
     * cancel choices in the license dialogs finish this activity, and the next page opens only
     * through goToTransferPage.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
		
		case DIALOG_EOL_ERROR:
			LayoutInflater inflater = getLayoutInflater();
			View message_layout = inflater.inflate(R.layout.ikb_dialog_message, null);
			TextView tvMessage = (TextView) message_layout.findViewById(R.id.tv_dialog_message);
			SupportDetailLink support_detail_page = (SupportDetailLink)message_layout.findViewById(R.id.ikb_support_link);
			tvMessage.setText(R.string.server_eol_desc);
			// The support link in the end-of-life message is built by IKBConst.generateIKBUrl and
			// shown inside the inflated message layout; OK closes the popup.
			String url = IKBConst.generateIKBUrl(this, "Support", "Community");
			support_detail_page.setSupportURL(url);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.server_eol_title)
			.setView(message_layout)		
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick( DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        		finish();
	        	}
	        })
			.create();
			break;

    	// The local connection dialog and the server-unavailable dialog only dismiss, leaving the
    	// popup open to retry.
    	case LOCAL_INTENT_UNAVAILABLE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.unable_contact_tm)
			.setMessage(R.string.unable_connect_internet)
			 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick( DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        	}
	        })
			.create();
			break;
			
    	case INTENT_UNAVAILABLE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.unable_contact_tm)
			.setMessage(R.string.server_unavailable_msg)
			 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick( DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        	}
	        })
			.create();
			break;
			
			 
		case TRANSFER_LICENSE_POPUP:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.transfer_license_popup_title)
			.setMessage(R.string.transfer_license_popup_content)
			.setCancelable(true)
			.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
	        	public void onClick( DialogInterface dialog, int whichButton) {
	        		goToTransferPage();
	        		dialog.dismiss();
	        		finish();
	        	}
	        })
			.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	        		// Declining the transfer sends an "EV_LicenseTransfer" event named
	        		// "show_transfer_UI" before closing, while the back key below sends
	        		// "cancel_transfer_from_UI".
	        		Bundle params = new Bundle();
		            params.putString("event_name", "show_transfer_UI");
		            EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", params);
		            
	            	dialog.dismiss();
	            	finish();
	            }
	        })			
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

	            	if( keyCode == KeyEvent.KEYCODE_BACK ){
	            		Bundle params = new Bundle();
			            params.putString("event_name", "cancel_transfer_from_UI");		            
		            	EventHelper.getInstanse().sendEvent("EV_LicenseTransfer", params);
		            	
		            	dialog.dismiss();
		            	finish();  
	            	}							                    
	                // Returning true for every key means all key presses are consumed by this
	                // dialog, and only the back key closes it and the activity.
	                return true;
	            }
	        })
	        .create();
			 break;	
			 
		case AVAILABLE_LICENSE_POPUP:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.available_license_popup_title)
			.setMessage(R.string.available_license_popup_content)
			.setCancelable(true)
			.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
	        	public void onClick( DialogInterface dialog, int whichButton) {
	        		goToTransferPage();
	        		dialog.dismiss();
	        		finish();
	        	}
	        })
			.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
				
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
	            	finish();
	            }
	        })
	         .setOnKeyListener(new DialogInterface.OnKeyListener() {
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            	if( keyCode == KeyEvent.KEYCODE_BACK ){
			            	dialog.dismiss();
			            	finish();  
		            	}		                    
		                return true;
		            }
		        })
	        .create();
			 break;	 
			 
    	}
    	return dialog;
  }
    
    private void showProgressDlg(){
		// Each call builds a new indeterminate dialog. Because it is not cancelable by the user,
		// the cancel listener, which cancels the login job by mJobID and closes the popup, runs
		// only if the dialog is cancelled from code.
		mPDialog = new ProgressDialog(this);
		mPDialog.setMessage(getResources().getString(R.string.wait));
		mPDialog.setIndeterminate(true);
		mPDialog.setCancelable(false);
		mPDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if( mJm != null ){
					mJm.cancelLogin( mJobID );
				}				
				finish();
			}
		});
		// A failure to show the dialog is ignored, so the job started just before still runs.
		try {
			mPDialog.show();
		}catch (Exception e) {
		}
	}
	
	private void dismissProgressDlg(){
		// Dismisses only a dialog that is showing and then drops the reference, so calling this
		// again, as the receiver does, does nothing.
		if( mPDialog != null && mPDialog.isShowing() ){			
			try {
				mPDialog.dismiss();
				mPDialog = null;
			} catch (Exception e1) {
			}
		}
		
	}

    private void registerReceiver(){
        // The filter lists the six success and error actions of the three jobs that signInReceiver
        // handles, plus this package's name as a category.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.GenerateAccessTokenRequest.succ");
        filter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.succ");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.erro");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.erro");
        filter.addCategory(this.getPackageName());
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), signInReceiver, filter, true);
    }

    private void unregisterReceiver(){
    	// Any exception from unregistering is swallowed, so tearing down the activity does not
    	// crash.
    	try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), signInReceiver);
		} catch (Exception e) {
		}		
	}

    /**
     * Returns false when there is no connectivity service or no active network; otherwise it
     * returns whether the active network is connected.
     */
    public boolean isNetAvailable(Context context) {

		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager == null) {
			return false;
		}
		NetworkInfo ni = conManager.getActiveNetworkInfo();
		if (ni != null) {
			boolean conn = ni.isConnected();
			Log.w(LOG_TAG,"Network status is "+ conn );
			return conn;
		} else {
			return false;
		}
	}
    
    @Override
    public void onBackPressed() {
    	// Unlike the cancel button, back always returns PASSWORD_CANCEL, even on a license-change
    	// launch.
    	setResult(PASSWORD_CANCEL, getIntent()); 
    	super.onBackPressed();
    }
	private void goToTransferPage(){
		Intent intent = new Intent();
		intent.setClass(this, TransferLicenseList.class);
		// finish is called before startActivity; the dialog buttons that call this method finish
		// the activity again afterwards.
		finish();
		startActivity(intent);
	}
}
