/*
 * Shows a three-choice in-app survey prompt sized to 80% of the screen width and records the
 * choice through TMPWPPrefUtils, EventHelper and InAppSurveyManager. onCreate marks the survey as
 * pending, requires a non-empty rate_extra_from extra, and stores the go_to_url extra both in
 * goToUrl and in preferences. onClick then either opens InAppSurveyActivity with that URL, skips
 * while pushing the survey timer out, or leaves the survey pending for later. showRate opens the
 * app's store page: in the Play Store app when Google Play and its services are present, otherwise
 * in a browser.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelsavio.Inappsurvey.InAppSurveyActivity;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GMSInfo;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

public class InAppSurveyDialogActivity extends Activity{

    public final static String RATE_EXTRA_FROM = "rate_extra_from";
    public final static String RATE_EXTRA_BATTERY_EXTRA_TIME = "rate_battery_extra_time";
    public final static String RATE_EXTRA_BATTERY_GAIN_MEMORY = "rate_battery_gain_memory";
    private String m_rateFrom = "";
    public static final String RATE_FROM_MANUAL = "manual";
    public static final String RATE_FROM_AUTO = "auto";
    public final String WEB_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
    public final String MARKET_PROTOCAL_PREFIX = "market://details?id=";
    public static final String GoToUrlKey = "go_to_url";

    private String goToUrl ="";
    private boolean m_isDismiss;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inappsurvey_dialog);
        // The survey is marked as to-do-later before any check, so even the early finish below
        // leaves it pending until the user picks Skip.
        TMPWPPrefUtils.saveSurveyNeedDoLater(this.getApplicationContext(),true);
        SharedFileControl.setContext(this.getApplicationContext());
        m_isDismiss = true;
        String from = getIntent().getStringExtra(RATE_EXTRA_FROM);
        // Without a source extra the dialog closes at once, before any view is set up.
        if (TextUtils.isEmpty(from)) {
            m_isDismiss = false;
            finish();
            return;
        }
        m_rateFrom = from;
        Bundle bu = getIntent().getExtras();
        // getString with a default returns "" when the key is absent, so goToUrl is never null
        // here; it also stays "" when the intent carries no extras.
        if(bu != null)  {
            goToUrl = bu.getString(GoToUrlKey,"");
        }
        // Saved even when empty, which overwrites any URL stored by an earlier popup.
        TMPWPPrefUtils.saveSurveyUrlforPopup(this.getApplicationContext(),goToUrl);
        initView();
    }

    private void initView() {
        TextView title = findViewById(R.id.tv_title);
        TextView desc = findViewById(R.id.survey_1);
        TextView btnLowerLeft = findViewById(R.id.survey_2);
        TextView btnLowerRight = findViewById(R.id.survey_3);
        desc.setClickable(true);
        btnLowerLeft.setClickable(true);
        btnLowerRight.setClickable(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Dialog width is 80% of the screen width, e.g. a 720 px screen gives 576 px.
        wlp.width = (int) (metrics.widthPixels * 0.8);
        getWindow().setAttributes(wlp);
    }

    public void onClick(View v) {
        m_isDismiss = false;
        int id = v.getId();
        if (id == R.id.survey_1) {
            // Taking the survey keeps the to-do-later flag true; in this class only Skip sets it
            // to false.
            TMPWPPrefUtils.saveSurveyNeedDoLater(this.getApplicationContext(),true);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), InAppSurveyActivity.class);
            intent.putExtra(GoToUrlKey, goToUrl);
            startActivity(intent);
            EventHelper.getInstanse().sendSurveyEvent("TakeSurvey");
            finish();
        }else if (id == R.id.survey_2) { // Skip
            TMPWPPrefUtils.saveSurveyNeedDoLater(this.getApplicationContext(),false);
            EventHelper.getInstanse().sendSurveyEvent("Skip");
            // Skip postpones the next survey according to the current survey type: Firebase
            // through extendTimerWithDay with firebaseIntervalAnnualInterval, PMAC through
            // extendTimerWithMonth by 3. Any other type gets no timer change.
            if(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase.equals(InAppSurveyManager.getCurrentSurveyType())){
                InAppSurveyManager.extendTimerWithDay(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase,InAppSurveyManager.firebaseIntervalAnnualInterval);
            }else if(InAppSurveyManager.SurveyFrom.SurveyTypePMAC.equals(InAppSurveyManager.getCurrentSurveyType())){
                InAppSurveyManager.extendTimerWithMonth(InAppSurveyManager.SurveyFrom.SurveyTypePMAC,3);
            }
            finish();

        }else if (id == R.id.survey_3) { // Maybe later
            TMPWPPrefUtils.saveSurveyNeedDoLater(this.getApplicationContext(),true);
            EventHelper.getInstanse().sendSurveyEvent("MaybeLater");
            finish();
        }
    }

    public void showRate() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        // The market URI, restricted to the com.android.vending package, opens the Play Store app
        // directly. Otherwise the https Play page goes to any browsable handler, and if no browser
        // can open it the error is only logged.
        if(GMSInfo.isGooglePlayExists(this) && GMSInfo.isGMSSupport(this)){
            it.setData(Uri.parse(MARKET_PROTOCAL_PREFIX + getApplicationContext().getPackageName()));
            it.setPackage("com.android.vending");
            startActivity(it);
        }else{
            try {
                it.setData(Uri.parse(WEB_URL_PREFIX + getApplicationContext().getPackageName()));
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                Log.e("MenuCommonOperation"," no browser could be opened for rating");
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        m_isDismiss = true;
    }
}
