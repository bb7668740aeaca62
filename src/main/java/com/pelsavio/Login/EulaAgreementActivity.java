/*
 * Shows the license agreement screen, with links to the agreement, privacy and data-collection
 * pages, and runs the first-run chain when the accept button is tapped. A tap checks the
 * restricted-region list, stores the help-improve choice, shows the progress dialog and starts
 * seat registration. A broadcast receiver registered in onCreate picks up the seat result, then
 * getDataCenterList and firstRegisterMaven follow in turn. On success the EULA is marked accepted
 * and the safety-net result routes to the blocking screen, auto login, OIDC login or the next
 * activity. Each failure closes the shared progress dialog and shows a managed dialog chosen by
 * id.
 */
package com.pelsavio.Login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.RestrictRegionActivity;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.provider.ProtectionMetaData;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EdgeToEdgeHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.wifiprotection.notification.NotificationHandler;
import com.pelsavio.wifiprotection.ui.SafetynetBlockingActivity;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.SafetyNetHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EulaAgreementActivity extends AppCompatActivity {

    private static final String TAG = "EulaAgreementActivity";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog. They must stay distinct,
     * because the activity's managed dialogs are created once per id and then reused.
     */
    private static final int DIALOG_ERROR = 542;
    private static final int MAVEN_DIALOG_ERROR = 543;
    public static final int DIALOG_EOL_ERROR = 1009;
    private static final int INTENT_UNAVAILABLE = 1016;
    public static final int DIALOG_LICENSE_SERVICE_UNREACH = 1015;
    private static final int DIALOG_SSL_PINNING_ERROR = 1050;
    /**
     * Broadcast action that makes the receiver finish this activity. It is one of the four actions
     * in the receiver's filter.
     */
    public static final String ACTION_FINISH_EULA =
            "com.pelsavio.wifiprotection.EULA_FINISH";

    private PreferenceHelper mPreHelper;
    private TextView mEula;
    private TextView mPrivacy;
    private TextView mTextPrivacyAdditional;
    private TextView mGdpr;
    private Button mBtnAccept;
    private CheckBox mCbAllowImprove;

    private TextView mWelcomeTitle;
    /**
     * Sign-in material loaded once in onCreate and read later by normalProcess, autoLoginSafetyNet
     * and launchOidcLogin.
     */
    private List<OIDCToken> tokenList;
    private String clientToken;
    private String easyAccessToken;
    private NetworkJobManager mJobManager;

    /**
     * Non-null and showing while registration is running. The accept handler ignores taps in that
     * state, and dismissProgressDlg sets it back to null.
     */
    ProgressDialog mPDialog;
    /**
     * Keys read from the restricted-region dictionary in isUnavailableToUse.
     */
    private final String KEY_ENABLE = "enable";
    private final String KEY_REGIONS = "regions";

    /**
     * Created lazily and set to null on unregister, so each register/unregister pair works from a
     * clean state.
     */
    private BroadcastReceiver licenseChangeReceiver = null;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first, so the receiver is in place before any accept tap can start
        // registration. It stays registered until onDestroy.
        registerLicenseChangeReceiver();

        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // lock portrait orientation on phones
        Utils.requestPortraitForPhoneOnly(EulaAgreementActivity.this);

        setContentView(R.layout.license_agreement_5);

        // edge to edge
        View contentView = this.findViewById(android.R.id.content);
        EdgeToEdgeHelper.enableEdgeToEdge(this.getWindow(), contentView);

        // Remote config
        PreferenceHelper.getInstance(EulaAgreementActivity.this).fetchRemoteConfig();

        mPreHelper = PreferenceHelper.getInstance(EulaAgreementActivity.this);
        mJobManager = NetworkJobManager.getInstance(getApplicationContext());
        mEula = (TextView) findViewById(R.id.tv_eula);

        mPrivacy = (TextView) findViewById(R.id.tv_privacy);
        mTextPrivacyAdditional = findViewById(R.id.tv_privacy_additional);
        mGdpr = (TextView) findViewById(R.id.tv_gdpr);
        mBtnAccept = (Button) findViewById(R.id.eula_admit);

        mWelcomeTitle = findViewById(R.id.main_welcome_title);
        String format_str = Utils.getStringWithProductName(this, R.string.eula_welcome);
        mWelcomeTitle.setText(format_str);

        mCbAllowImprove = (CheckBox) findViewById(R.id.share_data_improve_checkbox);

        // Must run after the views above are looked up, because it attaches click listeners to
        // mEula, mPrivacy, mTextPrivacyAdditional and mGdpr.
        initEulaPage();

        EventHelper.getInstanse().sendScreenName(this,"Eula");
        Bundle bundle = new Bundle();

        EventHelper.getInstanse().sendEvent("EV_Screen_Eula", bundle);

        new TelemetryCollector.ParamBuilder(this, "eula_page", "eula_page").send();

        // The accept flow ends here. Its outcome arrives later through the license-change
        // receiver, and the progress dialog stays up until a success or error path dismisses it.
        mBtnAccept.setOnClickListener(v -> {
            // Drops repeat taps while a registration is already in flight.
            if (mPDialog != null && mPDialog.isShowing()) {
                return;
            }
            // A match has already launched RestrictRegionActivity, so nothing further is started.
            if (isUnavailableToUse()) {
                return;
            }
            // Help improve product

            if(mCbAllowImprove.isChecked()){
                // The choice is stored before registration starts, so it is kept even if
                // registration fails.
                SharedFileControl.setHelpImproveTMPWP(true);
                Log.i("help improve");
            }else{
                SharedFileControl .setHelpImproveTMPWP(false);
                Log.i("disable help improve");
            }


            Log.d("click try it in eula");
            // Shown before starting the job. The receiver's error branches, getDataCenterList or
            // firstRegisterMaven close it.
            showProgressDlg();
            // The result comes back as a broadcast handled in registerLicenseChangeReceiver.
            mJobManager.startRegisterSeat(false);

        });

        tokenList = SsoUtils.getOIDCTokenList(this);
        clientToken = SsoUtils.getClientToken(this);
        easyAccessToken = SharedFileControl.getEasyAccessToken();
        // When SSO holds no client token, the stored easy-activation value is used in its place.
        // normalProcess then treats a non-empty value as a reason to start OIDC login.
        if (TextUtils.isEmpty(clientToken)) {
            clientToken = SharedFileControl.getEasyActivation();
        }

        requestNotification();

        NotificationHandler.createNotificationChannel(this);
    }

    private void requestNotification() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33. On older versions
        // nothing is requested. A request is made only while the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }
    }

    /**
     * Returns true only when the dictionary is non-null, "enable" is true and "regions" is
     * non-empty, and the device or SIM country matches an entry. Any JSONException, such as a
     * missing "enable" key, is logged and the app is treated as available. Example:
     * {"enable":true,"regions":["FR","DE"]} on a device whose SIM country is "de" returns true.
     */
    private boolean isUnavailableToUse(){
        try {
            JSONObject regionDict =  PreferenceHelper.getInstance(this).getRestrictRegionDic();
            if (regionDict != null &&
                    regionDict.getBoolean(KEY_ENABLE) &&
                    regionDict.getJSONArray(KEY_REGIONS) != null &&
                    regionDict.getJSONArray(KEY_REGIONS).length()>0) {

                // The JSON array is copied into a plain list of strings, so isRestrictRegion can
                // iterate it.
                List<String> regions = new ArrayList<>();
                JSONArray regionsArray = regionDict.getJSONArray(KEY_REGIONS);
                for (int i=0; i < regionsArray.length(); i++) {
                    String region = regionsArray.getString(i);
                    regions.add(region);
                }
                return isRestrictRegion(regions);
            }
        }catch (JSONException e) {
            Log.e(TAG, "isRestrictRegion fail");
        }
        return false;
    }

    /**
     * Has a side effect: the first matching region launches RestrictRegionActivity, and then it
     * returns true. Matching ignores case, so a lowercase SIM ISO code such as "fr" matches "FR".
     * An empty locale or SIM country matches only an empty entry.
     */
    private boolean isRestrictRegion(List<String> blockRegions) {

        String country = Locale.getDefault().getCountry();
        String simCountry = "";
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If no telephony service is returned, simCountry stays empty and only the locale country
        // is compared.
        if (tm != null) {
            simCountry = tm.getSimCountryIso();
        }
        Log.d(TAG, "isRestrictRegion device country: " + country + ", sim country: " + simCountry);
        for (String blockRegion : blockRegions) {
            if ((country.equalsIgnoreCase(blockRegion)) ||
                (simCountry.equalsIgnoreCase(blockRegion))) {
                Log.d(TAG, "isRestrictRegion >> block usage for country: " + blockRegion);
                // The device country, SIM country and matched region travel to
                // RestrictRegionActivity inside one bundle under "ExtraInfo".
                Bundle extraInfo = new Bundle();
                extraInfo.putString("deviceCountry", country);
                extraInfo.putString("simCountry", simCountry);
                extraInfo.putString("blockCountry", blockRegion);

                Intent i = new Intent(EulaAgreementActivity.this, RestrictRegionActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("ExtraInfo", extraInfo);
                startActivity(i);

                return true;
            }
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. Once the accepted flag is set, for example by setEulaAccepted
        // during the accept flow, returning to this screen forwards straight to TMPWPMainActivity
        // and closes this one.
        if(mPreHelper.getEulaAccepted()) {
            Intent i = new Intent(EulaAgreementActivity.this, TMPWPMainActivity.class);
            startActivity(i);
            finish();
        }

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and search are consumed, so the user cannot leave the agreement screen with those
        // keys. Every other key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the link targets from the current locale, mapped through LangMapping, and the stored
     * pid. JP builds format url_eula with pid and language. Other builds open the fixed
     * eula_pdf_url. The extra privacy link is made visible only on JP builds, and only the JP
     * notice text includes the app name.
     */
    private void initEulaPage() {
        String curLang = getResources().getConfiguration().locale.toString();
        String subLang = LangMapping.getMapLang(curLang);
        String pid = PreferenceHelper.getInstance(getApplicationContext()).pid();

        final String url_eula = GlobalConstraints.isJPBuild() ?
                getString(R.string.url_eula, pid, subLang) :
                getString(R.string.eula_pdf_url);
        final String url_privacy = getString(R.string.url_eula_privacy, pid, subLang);
        final String url_gdpr = getString(R.string.url_gdpr_data_collection_about_page, pid, subLang);

        mEula.setOnClickListener(v -> Utils.openURL(EulaAgreementActivity.this, url_eula));

        mPrivacy.setOnClickListener(v -> Utils.openURL(EulaAgreementActivity.this, url_privacy));

        if (GlobalConstraints.isJPBuild()) {
            final String url_privacy_additional = getString(R.string.url_gdpr_additional_privacy, pid, subLang);;
            mTextPrivacyAdditional.setVisibility(View.VISIBLE);
            mTextPrivacyAdditional.setOnClickListener(v -> Utils.openURL(EulaAgreementActivity.this, url_privacy_additional));
        }

        if (GlobalConstraints.isJPBuild()) {
            mGdpr.setText(getString(R.string.eula_data_collection_notice_jp, getString(R.string.app_name)));
        } else {
            mGdpr.setText(getString(R.string.eula_data_collection_notice));
        }

        mGdpr.setOnClickListener(v -> Utils.openURL(EulaAgreementActivity.this, url_gdpr));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity
        // on the application context.
        unregisterLicenseChangeReceiver();
    }

    private void registerLicenseChangeReceiver() {
        if (licenseChangeReceiver == null) {
            licenseChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(TAG,"onReceive: " + action);
                    // A successful seat registration moves on to the data-center download. The
                    // progress dialog stays up.
                    if ("com.pelsavio.RegisterSeatRequest.succ".equals(action)) {
                        getDataCenterList();
                    } else if ("com.pelsavio.RegisterSeatRequest.erro".equals(action)) {
                        Log.e(TAG, "receive ServiceConfig.JOB_REGISTER_SEAT_REQUEST_ERRO_INTENT");
                        // The error extras are read as a JobResult. Code 1001 shows
                        // INTENT_UNAVAILABLE, code 1012 shows the SSL pinning dialog, and any
                        // other code shows DIALOG_ERROR. Each of these paths closes the progress
                        // dialog first.
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if (jobResult == null) return;
                        int err = (int) jobResult.result;
                        Log.e(TAG, "err:" + err);
                        if (err == 1001) {
                            Log.e(TAG, "err:" + err);
                            dismissProgressDlg();
                            showDialog(INTENT_UNAVAILABLE);
                            return;
                        } else if (err == 1012) {
                            dismissProgressDlg();
                            showDialog(DIALOG_SSL_PINNING_ERROR);
                            return;
                        }
                        dismissProgressDlg();
                        showDialog(DIALOG_ERROR);
                        dismissProgressDlg();
                    } else if ("com.pelsavio.OmegaManagerRequest.erro".equals(action)) {
                        // A failure broadcast for the OmegaManager request shows the generic error
                        // dialog and closes the progress dialog.
                        showDialog(DIALOG_ERROR);
                        dismissProgressDlg();
                    } else if (EulaAgreementActivity.ACTION_FINISH_EULA.equals(action)) {
                        // Lets another component close this screen by sending ACTION_FINISH_EULA.
                        EulaAgreementActivity.this.finish();
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelsavio.RegisterSeatRequest.succ");
        intentFilter.addAction("com.pelsavio.RegisterSeatRequest.erro");
        intentFilter.addAction("com.pelsavio.OmegaManagerRequest.erro");
        intentFilter.addAction(EulaAgreementActivity.ACTION_FINISH_EULA);
        // A broadcast matches only if every category it carries is in this filter. Broadcasts with
        // no category, or with only the package name or the default category, are delivered.
        intentFilter.addCategory(getPackageName());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application context, so unregisterLicenseChangeReceiver must use the
        // application context too.
        BroadcastReceiverHelper.registerReceiverCompat(
                getApplicationContext(), licenseChangeReceiver, intentFilter, true);
    }

    @SuppressLint("AutoDispose")
    private void getDataCenterList() {
        // AutoDispose ties the subscription to this activity's lifecycle. It is disposed at the
        // event matching the state at subscribe time, for example on pause if it was subscribed
        // while resumed. After that, neither callback runs.
        RetrofitYamatoTaskImpl.get(this).downloadDCList()
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(data -> {
                    if (data.isSuccessful()) {
                        // The list is stored as a set, so duplicate data centers collapse to one
                        // entry. The sync time is set to now before the chain continues into
                        // firstRegisterMaven with the dialog still showing.
                        mPreHelper.setDCDataset(new HashSet<>(data.dataCenters));
                        mPreHelper.setDCListSyncTime(System.currentTimeMillis());
                        firstRegisterMaven();
                        return;
                    }
                    // An unsuccessful response or a thrown error records a sync time of 0 instead
                    // of the current time, then shows the MAVEN error dialog.
                    mPreHelper.setDCListSyncTime(0);
                    dismissProgressDlg();
                    showDialog(MAVEN_DIALOG_ERROR);
                }, err -> {
                    Log.e(TAG, "downloadDCList: " + err.getMessage(), err);
                    mPreHelper.setDCListSyncTime(0);
                    dismissProgressDlg();
                    showDialog(MAVEN_DIALOG_ERROR);
                });
    }

    private void unregisterLicenseChangeReceiver() {
        // Safe to call twice: the null check and the reset to null make a second call do nothing.
        if (licenseChangeReceiver != null) {
            BroadcastReceiverHelper.unregisterReceiverCompat(
                    getApplicationContext(), licenseChangeReceiver);
            licenseChangeReceiver = null;
        }
    }


    /**
     * A new dialog is created on each call. It cannot be cancelled, so back or an outside tap
     * cannot hide it mid-registration. Any exception from show is swallowed, which leaves mPDialog
     * set but not showing, so the accept guard lets the next tap through.
     */
    private void showProgressDlg() {
        mPDialog = new ProgressDialog(EulaAgreementActivity.this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(false);

        try {
            mPDialog.show();
        } catch(Exception e) {}
    }

    private void dismissProgressDlg() {
        // The dialog is dismissed only when it is showing. mPDialog is set to null only after
        // dismiss succeeds.
        if (mPDialog != null && mPDialog.isShowing()) {
            try{
                mPDialog.dismiss();
                mPDialog = null;
            } catch(Exception e) {}
        }
    }

    /**
     * Called once per id by the managed-dialog mechanism, so the message, including the first
     * eight characters of uid, and any feedback report are produced only on the first show of each
     * id. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;
        Dialog alertDialog = null;
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(EulaAgreementActivity.this);

        switch (id) {
            case DIALOG_ERROR: {
                // The feedback report is sent while the dialog is being built, not when the user
                // presses OK.
                AutoFeedbackModule.getInstance().sendFeedbackWithType("Eula");
                builder = new AlertDialog.Builder(EulaAgreementActivity.this);
                // The error text is formatted with the uid prefix. Example: uid "a1b2c3d4e5f6"
                // yields "a1b2c3d4" in the message.
                builder.setTitle(R.string.eula_unavailable_tittle).setMessage(
                                String.format(getResources().getString(R.string.eula_wse_unavailable_msg),
                                        prefHelper.uid().substring(0, 8)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = builder.create();
                return alertDialog;
            }
            case MAVEN_DIALOG_ERROR: {
                AutoFeedbackModule.getInstance().sendFeedbackWithType("Eula");
                builder = new AlertDialog.Builder(EulaAgreementActivity.this);
                builder.setTitle(R.string.eula_unavailable_tittle).setMessage(
                                String.format(getResources().getString(R.string.eula_maven_unavailable_msg),
                                        prefHelper.uid().substring(0, 8)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = builder.create();
                return alertDialog;
            }
            // Unlike the error cases above, the upgrade and license-service dialogs send no
            // feedback report.
            case DIALOG_EOL_ERROR: {
                builder = new AlertDialog.Builder(EulaAgreementActivity.this);
                builder.setTitle(R.string.upgrade_needed)
                        .setMessage(
                                getResources()
                                        .getString(R.string.upgrade_needed_desc)
                                        + "\n"
                                        + prefHelper.uid().substring(0, 8))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                alertDialog = builder.create();
                return alertDialog;
            }
            case INTENT_UNAVAILABLE: {
                AutoFeedbackModule.getInstance().sendFeedbackWithType("Eula");
                builder = new AlertDialog.Builder(EulaAgreementActivity.this);
                builder.setTitle(R.string.unable_contact_tm).setMessage(
                                getResources().getString(R.string.server_unavailable_msg)
                                        + "\n"
                                        + prefHelper.uid().substring(0, 8))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = builder.create();
                return alertDialog;
            }
            case DIALOG_LICENSE_SERVICE_UNREACH: {
                LayoutInflater factory = getLayoutInflater();
                // The message is placed in a custom layout and set on the builder as a view,
                // rather than passed through setMessage.
                View messageLayout = factory.inflate(R.layout.ikb_dialog_message, null);
                TextView messageTV = (TextView) messageLayout.findViewById(R.id.tv_dialog_message);
                messageTV.setText(
                        getResources().getString(R.string.server_unavailable_msg) + "\n" +
                                prefHelper.uid().substring(0, 8));

                ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                cm.getActiveNetworkInfo();

                builder = new AlertDialog.Builder(EulaAgreementActivity.this);
                builder.setTitle(R.string.server_unavailable_title).setView(messageLayout)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog = builder.create();
                return alertDialog;
            }
            case DIALOG_SSL_PINNING_ERROR: {
                // Reported under the "SSLBump" feedback type. The help URL is built from pid and
                // the mapped language, the same way as the links in initEulaPage.
                AutoFeedbackModule.getInstance().sendFeedbackWithType("SSLBump");
                String curLang = getResources().getConfiguration().locale.toString();
                String subLang = LangMapping.getMapLang(curLang);
                String pid = PreferenceHelper.getInstance(getApplicationContext()).pid();
                String url = String.format(getResources().getString(R.string.ssl_validate_url),pid, subLang);
                LayoutInflater factory = getLayoutInflater();
                View messageLayout = factory.inflate(R.layout.iap_dialog_message, null);
                TextView tvContent = messageLayout.findViewById(R.id.tv_dialog_message);
                // LinkMovementMethod makes the link in the HTML text clickable inside the dialog.
                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                tvContent.setText(Html.fromHtml(getString(R.string.ssl_pinning_error_dialog_desc,url)+"\n"+prefHelper.uid().substring(0, 8)));
                builder = new AlertDialog.Builder(EulaAgreementActivity.this);
                builder.setTitle(R.string.ssl_pinning_error_dialog_title).setView(messageLayout)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = builder.create();
                return alertDialog;
            }

            default:
                break;
        }

        return null;
    }


    /**
     * The final step of the accept chain. It is reached only after a successful data-center
     * download.
     */
    private void firstRegisterMaven() {

        // The registration runs on the io scheduler and its result is handled on the main thread.
        // A false status closes the progress dialog and shows the Maven error dialog.
        mJobManager.invokeMavenV2(true, TAG)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(status -> {
                    if (status) {
                        dismissProgressDlg();
                        gotoNextPageInFbPage();
                    } else {
                        dismissProgressDlg();
                        showDialog(MAVEN_DIALOG_ERROR);
                    }
                }, error -> {
                    // A thrown error is handled the same way as a false status.
                    Log.e(TAG, "Error during Maven registration", error);
                    dismissProgressDlg();
                    showDialog(MAVEN_DIALOG_ERROR);
                });
    }


    private void gotoNextPageInFbPage() {
        Log.d("in Eula, start fake sign");
        // The fake sign-in flag is set only if it is not already set, so repeated calls make no
        // further writes.
        if (!mPreHelper.getHaveFakeSignIn()) {
            mPreHelper.setHaveFakeSignIn(true);
        }

        Bundle bundle = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_EULA_Accept",bundle);
        inputProtectionContentPorvider();

        // The accepted flag is set before routing, so if this activity resumes again, onResume
        // forwards it to the main screen.
        runOnUiThread(()->{
            setEulaAccepted();

            SafetyNetHelper.checkSafetyNetMode(this).observe(this, result -> {
                boolean isSafetyNetMode = result.isSafetyNetMode();
                Log.d(TAG, "checkSafetyNetMode succeed, result = " + result.getInfo());

                // Safety-net mode wins first. Otherwise a recovered result with auto login enabled
                // signs in automatically. Anything else goes through normalProcess.
                if (isSafetyNetMode) {
                    enterSafetynetMode(result.getEmail(), result.getLicense());
                } else if (result.isRecovered() && result.isAutoLogin()) {
                    Log.d(TAG, "autoLogin");
                    autoLoginSafetyNet();
                } else {
                    normalProcess();
                }

            });
        });

    }

    private void autoLoginSafetyNet() {
        // Uses request code 119 and passes the id tokens and client token. Unlike launchOidcLogin,
        // it sets no easy-access token and no callbacks.
        LoginOIDC.Builder builder = new LoginOIDC.Builder(119)
                .setIdTokens(tokenList)
                .setClientToken(clientToken)
                .setAutoAction(true);
        builder.build(getSupportFragmentManager());
    }

    private void normalProcess() {
        // Goes straight on only when all three sign-in sources are empty. Example: an empty token
        // list and an empty client token with a non-empty easy-access token still start OIDC
        // login.
        if (tokenList.isEmpty() && TextUtils.isEmpty(clientToken) && TextUtils.isEmpty(easyAccessToken)) {
                goEulaNormalNext();
        } else {
            launchOidcLogin();
        }
    }

    private void goEulaNormalNext() {
        Intent intent;
        // A user who is not logged in and has no easy-activation value goes to ExtendProtection
        // with "oot" set to true. Everyone else goes to TMPWPMainActivity. This screen finishes in
        // both cases.
        if (!NetworkJobManager.getInstance(this).isLogin()
                && TextUtils.isEmpty(SharedFileControl.getEasyActivation())) {
            intent = new Intent(this, ExtendProtection.class);
            intent.putExtra("oot", true);
        } else {
            intent = new Intent(this, TMPWPMainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    public void enterSafetynetMode(String email, String license) {
        Log.d(TAG, "enter safetynet mode");
        // The email and license from the safety-net result are passed as intent extras, and this
        // screen is finished so it cannot be returned to.
        Intent intent = new Intent(this, SafetynetBlockingActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("email", email);
        intent.putExtra("license", license);
        startActivity(intent);
        finish();
    }

    private void setEulaAccepted() {
        // Runs its body only on the first acceptance. The first log time is recorded only while it
        // still holds -1, and the accept_eula telemetry is sent once.
        if (!mPreHelper.getEulaAccepted()) {
            mPreHelper.setEulaAccepted(true);
            if (SharedFileControl.getFirstLogTime() == -1) {
                SharedFileControl.setFirstLogTime(new Date().getTime());
            }
            new TelemetryCollector.ParamBuilder(this, "eula_page", "accept_eula").send();
        }
    }

    public void inputProtectionContentPorvider(){
        Log.d(TAG, "inputProtectionContentPorvider");
        String isProtected="0";
        ContentValues values = new ContentValues();
        // The string "0" is encrypted with TmEncrypt mode 1 before it is placed in values under
        // "ProtectionEnable".
        isProtected= TmEncrypt.encryptStr(isProtected, 1);

        values.put("ProtectionEnable", isProtected);
        // Queries the protection provider for the ProtectionEnable column. It logs the row count
        // and one line per row, then closes the cursor.
        Cursor proCursor=getContentResolver().query(ProtectionMetaData.CONTENT_URI, new String[] { "ProtectionEnable"}, null, null, null);
        Log.d(TAG, String.valueOf(proCursor.getCount()));
        while (proCursor.moveToNext()){
            Log.d(TAG, "ProtectionEnable");
        }
        proCursor.close();
    }

    /**
     * Sign-in from the get-started sheet (GetStartFragment).
     */
    public void oidcLogin() {
        launchOidcLogin();
    }

    /**
     * The trial from the get-started sheet: the same as the accept button.
     */
    public void startTrial() {
        // performClick runs the same listener as a real tap, with the same progress-dialog and
        // region guards.
        mBtnAccept.performClick();
    }

    private void launchOidcLogin() {
        // Uses request code 117 and also passes the easy-access token. A cancelled login only
        // logs. An invalid token falls back to goEulaNormalNext, so the user still leaves this
        // screen.
        LoginOIDC.Builder builder = new LoginOIDC.Builder(117)
                .setCallbacks(new LoginOIDC.Callbacks() {
                    @Override
                    public void onLoginCancelled() {
                        Log.d(TAG, "onLoginCancelled");
                    }

                    @Override
                    public boolean onTransferCancelled() {
                        Log.d(TAG, "onTransferCancelled");
                        return false;
                    }

                    @Override
                    public void onInvalidToken() {
                        Log.d(TAG, "onInvalidToken");
                        goEulaNormalNext();
                    }
                })
                .setIdTokens(tokenList)
                .setClientToken(clientToken)
                .setEasyAccessToken(easyAccessToken)
                .setAutoAction(true);
        builder.build(getSupportFragmentManager());
    }


}
