/*
 * Shows a dialog-styled screen during purchase that asks the user to sign in or create an account,
 * and sends analytics events when it is shown and when either button is tapped. Both buttons go
 * through turnToSignInPage, which passes the SSO tokens read in onCreate to a LoginOIDC builder,
 * so onCreate has to run before any click. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It dismisses the progress dialog on a token error action and closes
 * the screen on login success.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EdgeToEdgeHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.us.R;

import java.util.List;

public class SetUpAccountPageActivity extends AppCompatActivity {

    private static final String LOG_TAG = LogInformation.makeLogTag(SetUpAccountPageActivity.class);
    /**
     * Dialog id matched in onCreateDialog.
     */
    private static final int LOCAL_INTENT_UNAVAILABLE = 1016;

    private Button mBtnSignIn, mBtnCreateAccount;
    /**
     * Set once in onCreate from SsoUtils and passed unchanged to every LoginOIDC built in
     * turnToSignInPage.
     */
    private List<OIDCToken> tokenList;
    private String clientToken;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "receive action " + intent.getAction());
            String action = intent.getAction();
            // The error action only dismisses the shared progress dialog, leaving the screen open
            // so the user can choose again.
            if (action.equals("com.pelsavio.GenerateAccessTokenRequest.erro")) {
                ProgressDialogUtil.dismissProgressDlg();
            } else if ("com.tmmssuite.consumer.login.success".equals(action)) {
                // Once a login succeeds, this screen closes itself, which is the only way out
                // besides the buttons because back and outside touches are blocked.
                finish();
            }
        }
    };

    /**
     * One listener serves both buttons and tells them apart by view id. Each branch opens login
     * first, then sends its event with the trial flag and, only when a SKU is selected, its
     * product id and description.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_sign_in) {
                // False opens the sign-in flow. The create-account branch below passes true.
                turnToSignInPage(false);
                Bundle bundle = new Bundle();
                bundle.putBoolean("trial", TMPWPApplication.isTrail);
                if (ExtendProtection.userSelectedSku != null) {
                    bundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
                    bundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
                }
                EventHelper.getInstanse().sendEvent("EV_Purchase_SignInClick", bundle);
            } else if (id == R.id.btn_create_account) {
                turnToSignInPage(true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("trial", TMPWPApplication.isTrail);
                if (ExtendProtection.userSelectedSku != null) {
                    bundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
                    bundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
                }
                EventHelper.getInstanse().sendEvent("EV_Purchase_CreateAccountClick", bundle);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_needlogin);
        // Together with the empty onBackPressed, this keeps the screen up until a button or a
        // success broadcast ends it.
        setFinishOnTouchOutside(false);
        View contentRoot = findViewById(android.R.id.content);
        EdgeToEdgeHelper.enableEdgeToEdge(getWindow(), contentRoot);
        EventHelper.getInstanse().sendScreenName(this, "IAP Success login");

        mBtnSignIn = (Button) findViewById(R.id.btn_sign_in);
        mBtnCreateAccount = (Button) findViewById(R.id.btn_create_account);
        mBtnSignIn.setOnClickListener(onClickListener);
        mBtnCreateAccount.setOnClickListener(onClickListener);
        registerReceiver();

        Bundle bundle = new Bundle();
        bundle.putBoolean("trial", TMPWPApplication.isTrail);
        if (ExtendProtection.userSelectedSku != null) {
            bundle.putString("sku_id", ExtendProtection.userSelectedSku.getProductId());
            bundle.putString("sku_name", ExtendProtection.userSelectedSku.getDescription());
        }
        EventHelper.getInstanse().sendEvent("EV_Purchase_ShowSignIn", bundle);

        // Read here so the token list and client token are ready before either button can be
        // tapped.
        tokenList = SsoUtils.getOIDCTokenList(this);
        clientToken = SsoUtils.getClientToken(this);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is 80% of the screen width, truncated by the cast. For example, 1080 px gives
        // 864 px and 1366 px gives 1092 px.
        params.width = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(params);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver cannot call finish or dismiss the
        // dialog on a destroyed activity.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    private void turnToSignInPage(boolean isCreateAccount) {
        // A new builder is made on each click, with the chosen mode and the tokens from onCreate,
        // and built on this activity's support fragment manager.
        new com.pelsavio.Login.LoginOIDC.Builder(112)
                .setAutoAction(true)
                .setIdTokens(tokenList)
                .setClientToken(clientToken)
                .setCreateAccount(isCreateAccount)
                .build(getSupportFragmentManager());
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog dlg = null;
        // Any id other than LOCAL_INTENT_UNAVAILABLE falls through, so this method returns null.
        // The OK button only dismisses the dialog.
        switch (id) {
            case LOCAL_INTENT_UNAVAILABLE:
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                break;
        }
        return dlg;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");
        intentFilter.addAction("com.tmmssuite.consumer.login.success");
        // The package name is added as a category next to the two actions this receiver handles.
        intentFilter.addCategory(getPackageName());
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, intentFilter, true);
    }

    private void unregisterReceiver() {
        try {
            // Exceptions here are ignored, so a failed unregister cannot stop onDestroy from
            // reaching super.onDestroy.
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        } catch (Exception ex) {
        }
    }
}
