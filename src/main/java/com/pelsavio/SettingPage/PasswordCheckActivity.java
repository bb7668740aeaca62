/*
 * Password prompt shown as a narrowed dialog-style activity. It verifies the password by sending
 * the account and typed password as a sign-out query through NetworkJobManager. If that query
 * succeeds, it follows with a seat sign-out by device uid. Both requests answer through broadcasts
 * caught by SignOutReceiver, registered in onCreate and unregistered in onDestroy. The caller
 * learns the outcome through the result codes set before finish. The integer "uninstall" extra
 * only changes the wording and, for value 3, turns the screen into a sign-out prompt.
 */
package com.pelsavio.SettingPage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

public class PasswordCheckActivity extends Activity{
	
	private final static String LOG_TAG = LogInformation.makeLogTag(PasswordCheckActivity.class);
	
	public final static int PASSWORD_RIGHT = 100;
	public final static int PASSWORD_WRONG = 101;
	public final static int PASSWORD_CANCEL = 102;
	
	public final static String UNINSTALL_Extra = "uninstall";
	
	/**
	 * Read from the "uninstall" extra, default 0. Values 1 and 2 show uninstall wording, 3 shows
	 * sign-out wording, and any other value shows the generic prompt.
	 */
	private int check_from;
	private EditText password_chk_edit;
	private Button password_chk_ok;
	private Button password_chk_cancel;
	private TextView password_chk_notes;
	private TextView tv_error_msg;
    private TextView forget_password_link;
    ProgressDialog mPDialog = null;
    private TextView signin_account;
    private NetworkJobManager mJm = null;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mJm = NetworkJobManager.getInstance(getApplicationContext());
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Intent intent = new Intent();
    	check_from = this.getIntent().getIntExtra(UNINSTALL_Extra, 0);
		buildViews();
		registerReceiver();
	}
	
	@Override  
	protected void onStart() {  
		// The activity is about to become visible.        
		 super.onStart();  
	}  	
	
	private void buildViews(){
		setContentView(R.layout.password_check);
		signin_account = (TextView)findViewById(R.id.signin_account);		
		password_chk_edit = (EditText)findViewById(R.id.password_chk_edit);
		password_chk_ok = (Button)findViewById(R.id.password_chk_ok);
		password_chk_cancel = (Button)findViewById(R.id.password_chk_cancel);
		password_chk_notes = (TextView)findViewById(R.id.password_chk_notes);
		forget_password_link = (TextView)findViewById(R.id.forget_password_link);
		tv_error_msg = (TextView)findViewById(R.id.tv_error_msg);
		TextView title = (TextView) findViewById(R.id.alertTitle);
		if (check_from == 1 || check_from == 2) {
			password_chk_notes.setText(getString(R.string.password_uninstall));
		} else if (check_from == 3){
			if(GlobalConstraints.isISPVersion())
				password_chk_notes.setText(getString(R.string.password_enter_password_unlink4cessp));
			else
				password_chk_notes.setText(getString(R.string.password_enter_password_unlink));
			password_chk_ok.setText(R.string.sign_out);
			title.setText(R.string.sign_out);
		} else {			
			password_chk_notes.setText(getString(R.string.password_enter_password));
		}
		
		password_chk_ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startCheckPassword();
			}
		});
		
		// Enter or D-pad centre on key-down hides the keyboard and submits, just like the OK
		// button.
		password_chk_edit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if( event.getAction() == KeyEvent.ACTION_DOWN) {
					if( (keyCode == KeyEvent.KEYCODE_ENTER) ||
							(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						if(imm != null)
							imm.hideSoftInputFromWindow(password_chk_edit.getWindowToken() , 0);
						startCheckPassword();
						return true;
					}
				}
				return false;
			}
		});
		
		CheckBox checkbox = (CheckBox)findViewById(R.id.checkbox_pwd);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				togglePasswordVisibility(password_chk_edit,isChecked);
			}
		}); 
		
        SharedFileControl.setContext(getApplicationContext());
        String account = NetworkJobManager.getInstance(getApplicationContext()).getAccount();
        if(account != null && !account.equals("")) {
        	signin_account.setVisibility(View.VISIBLE);
            signin_account.setText(account);
        } else {
        	signin_account.setVisibility(View.GONE);
        }
		password_chk_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(PASSWORD_CANCEL, getIntent());
				finish();				
			}
		});
		
		final String language = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
		// The forgot-password link is built once with the account read above, so a later account
		// change is not picked up.
		final String htmlLinkText = getString(R.string.forget_password_url, language, account);
		forget_password_link.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
        	      intent.setData(Uri.parse(htmlLinkText));
        	      startActivity(intent);
			}
		});
        
    	final DisplayMetrics dm = getResources().getDisplayMetrics();
    	final WindowManager.LayoutParams lp = getWindow().getAttributes();
    	// Sets the window to 80% of the screen width; for example, 1080 px becomes 864 px.
    	lp.width  = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(lp);
	}
	
	public void startCheckPassword(){
		String password = password_chk_edit.getText().toString();
		// An empty field only shows the required-field message, and no request is sent.
		if(password_chk_edit.getText().toString().length()<1){
    		tv_error_msg.setVisibility(View.VISIBLE);
    		tv_error_msg.setText(R.string.text_required);
    	} else{
    			String account = mJm.getAccount();
    			// The outcome arrives later as a broadcast; the progress dialog stays up until
    			// SignOutReceiver dismisses it.
    			mJm.SignOutQueryByEmailAndPwdRequest(false, account, password);
    			showProgressDlg();
  	}
    
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();	
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();		
			try {
				unregisterReceiver();
			} catch(Exception e) { Log.e(LOG_TAG, "" + e); }
			dismissProgressDlg();
	      
	   }
	
	private void registerReceiver() {		
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("com.pelsavio.SignOutQueryByEmailAndPwdRequest.succ");
		 filter.addAction("com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro");
		 filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ");
		 filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro");
		 // The package-name category means only broadcasts carrying this category match the
		 // filter.
		 filter.addCategory(getPackageName());
		 BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), SignOutReceiver, filter, true);
	}
	private void unregisterReceiver() {
		try {
			BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), SignOutReceiver);
		} catch (Exception e) {
		}
		
	}
	// handles the results of the sign-out requests
	private BroadcastReceiver SignOutReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(LOG_TAG, "Login receive: " + action );
			// A successful password query starts the second request, and the dialog stays up until
			// that one answers.
			if ("com.pelsavio.SignOutQueryByEmailAndPwdRequest.succ".equals(action)){
				mJm.SignOutFromSeatByDeviceIDRequest(false, PreferenceHelper.getInstance(getApplicationContext()).uid());
			} else if ("com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro".equals(action)){				
				dismissProgressDlg();
				Log.e(LOG_TAG, "receive JOB_START_SIGN_OUT_QUERY_BY_EMAIL_AND_PWD_REQUEST_ERRO_INTENT");
				JobResult result = JobResult.getJobResult(intent.getExtras());
				// With no JobResult, the dialog is already gone but no error text is shown.
				if(result == null){
					return ;
				}
				int err = ((Integer)result.result).intValue();
				Log.e(LOG_TAG, "err:"+err);
				tv_error_msg.setVisibility(View.VISIBLE);
				tv_error_msg.setText(R.string.incorrect_password);
			} else if ("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ".equals(action)) {
				// Either outcome of the seat sign-out closes the dialog and finishes with
				// PASSWORD_RIGHT, passing the launching intent back as the result data.
				dismissProgressDlg();
				PasswordCheckActivity.this.setResult(PASSWORD_RIGHT, getIntent());
    			finish();
			} else if ("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro".equals(action)) {
				dismissProgressDlg();
				PasswordCheckActivity.this.setResult(PASSWORD_RIGHT, getIntent());
    			finish();
			}
		}
		
	};
	
	private void showProgressDlg(){
    	// Unlike HelpActivity, any existing dialog object blocks a new one, even if it is not
    	// showing. That is why dismissProgressDlg must null the field.
    	if(mPDialog!=null){
    		return;
    	}
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(false);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			public void onCancel(DialogInterface dialog) {
	            finish();
			}
		});
        mPDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The search key closes the activity. Returning false still leaves the key to the
				// dialog's default handling.
				if(keyCode==KeyEvent.KEYCODE_SEARCH){
		            finish();
				}
				return false;
			}
		});
        try {
        	mPDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void dismissProgressDlg(){
    	if (mPDialog != null) {
    		try	{
    			mPDialog.dismiss();
    			mPDialog = null;
    		} catch (Exception e) {
    			// The field is nulled even when dismiss throws, so showProgressDlg can create a
    			// new dialog afterwards.
    			mPDialog = null;
    		} 
    	}
    }
    
	private void togglePasswordVisibility(EditText mPasswordEdit, boolean isCheck) {
		// The selection is saved first and restored after the transformation swap, so toggling
		// visibility leaves the cursor where the user had it.
		final int start = mPasswordEdit.getSelectionStart();
		final int end = mPasswordEdit.getSelectionEnd();
		final PasswordTransformationMethod passwordTransform = PasswordTransformationMethod.getInstance();
		final HideReturnsTransformationMethod negTransform = HideReturnsTransformationMethod.getInstance();
		if (isCheck) {
			mPasswordEdit.setTransformationMethod(negTransform);
		} else {
			mPasswordEdit.setTransformationMethod(passwordTransform);
		}

		mPasswordEdit.setSelection(start, end);
	}
}
