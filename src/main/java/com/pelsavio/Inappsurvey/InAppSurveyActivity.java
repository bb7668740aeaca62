/*
 * Shows a survey page in a WebView, building its URL from an intent extra plus a query string that
 * carries a device id (or a placeholder when the help-improve setting is off) and an account id.
 * onCreate first reports any pending feedback click URL and logs an event. It then opens a
 * progress dialog and a five-minute countdown before loading, or shows an error dialog if there is
 * no network. The inner WebViewClient watches finished pages to decide when the survey is done,
 * then moves the next survey timer forward and clears the do-later flag. The progress dialog and
 * timer are shared state: a page passing half progress, a load error or onDestroy tears both down,
 * while timer expiry or cancelling the dialog closes the activity.
 */
package com.pelsavio.Inappsurvey;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

public class InAppSurveyActivity extends ToolbarActivity
{
    private static final String LOG_TAG = LogInformation.makeLogTag(InAppSurveyActivity.class);

    private WebView inAppWebView;
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000. If no page reaches half progress by
     * then, the activity closes.
     */
    private static final int TIME_FOR_OUT = 1000 * 60 * 5;
    CountDownTimer mTimer = null;
    public static final String GoToUrlKey = "go_to_url"; // the key to get the url.
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog, used both for no network at
     * start and for WebView load errors.
     */
    private static final int LOCAL_INTENT_UNAVAILABLE = 1016;
    ProgressDialog mPDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored click URL is sent once and then reset to an empty string, so a later launch
        // does not send it again.
        String feedbackClickUrl = SharedFileControl.getFeedbackClickUrl();
        if (!feedbackClickUrl.equals("")) {
            NetworkJobManager.getInstance(this).sendResponseUrl(feedbackClickUrl);
            SharedFileControl.setFeedbackClickUrl("");
        }
        Bundle param = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Others_GoInAppSurveyAfterBuy", param);
        setContentView(R.layout.inapp_survey_layout);
        initToolbar(R.id.toolbar);
        setTitle(R.string.take_survey);

        Bundle extras = this.getIntent().getExtras();
        // Starts empty, so a missing extra still yields a URL made only of the query string
        // appended below.
        String goToUrl = "";
        if(extras != null){
            goToUrl = extras.getString(GoToUrlKey, "");
        }

        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(this);
        inAppWebView = findViewById(R.id.inAppWebView);
        String accountId = preferenceHelper.getConsumerAccountID();
        // An empty stored account id is replaced by the fixed label Trail.
        if(!accountId.equals("")){
            accountId = preferenceHelper.getConsumerAccountID();
        }else{
            accountId = "Trail";
        }

        // Two query formats. JP builds get one id parameter that joins device id and account with
        // a dash, e.g. ?id=NotAllowCollect-Trail. Other builds get separate deviceID and Account
        // parameters. The device id is sent only when the help-improve setting is on.
        if (GlobalConstraints.isJPBuild()) {
            String uid = SharedFileControl.getHelpImproveTMPWP() ? preferenceHelper.uid() : "NotAllowCollect";
            goToUrl += "?id=" + uid + "-" + accountId;
        } else {
            if(SharedFileControl.getHelpImproveTMPWP()) {
                String deviceId = preferenceHelper.uid();
                goToUrl += "?deviceID=" + deviceId + "&Account=" + accountId;
            }else {
                goToUrl += "?deviceID=" + "NotAllowCollect" + "&Account=" + accountId;
            }
        }

        // Dialog and timer start before the load, so a stalled page can be cancelled by the user
        // or closed by the timeout.
        showProgressDlg();
        startTimer();
        inAppWebView.getSettings().setJavaScriptEnabled(true);
        inAppWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Clearing the cache makes each visit fetch the survey again rather than reuse stored
        // pages.
        inAppWebView.clearCache(true);
        OnlineHelpClient OnlineHelpClient = new OnlineHelpClient();
        inAppWebView.setWebViewClient(OnlineHelpClient);
        if (connectedToNetwork()) {
            inAppWebView.loadUrl(goToUrl);
        } else {
            showDialog(LOCAL_INTENT_UNAVAILABLE);
        }
    }

    /**
     * True only when an active network exists and reports connected. A null active network counts
     * as offline.
     */
    private boolean connectedToNetwork() {
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if(activeNetwork != null && activeNetwork.isConnected())
            result = true;

        return result;
    }

    /**
     * Builds the dialog for the showDialog(int) mechanism. Ids other than LOCAL_INTENT_UNAVAILABLE
     * return null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch(id) {
            case LOCAL_INTENT_UNAVAILABLE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create();
                return dialog;

            default:
                break;
        }
        return null;
    }

    private void startTimer(){
        // Ticks every 500 ms but onTick does nothing. Only onFinish matters, closing the activity
        // once TIME_FOR_OUT elapses.
        mTimer = new CountDownTimer(TIME_FOR_OUT, 500){
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    /**
     * Nulling the field makes repeated calls harmless, since page completion, load errors and
     * onDestroy can each call this.
     */
    private void cancelTimer(){
        try{
            if(mTimer != null){
                mTimer.cancel();
                mTimer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        cancelTimer();
        dismissProgressDlg();
    }

    private void showProgressDlg(){
        // Returns early if a dialog is already showing, so repeated calls don't stack dialogs.
        if((mPDialog != null) && (mPDialog.isShowing())){
            return;
        }else{
            mPDialog = new ProgressDialog(this);
        }
        mPDialog.setMessage(getResources().getString(com.pelsavio.wifiprotection.us.R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(true);
        // Cancelling the wait dialog, e.g. with back, leaves the survey entirely.
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        try{
            mPDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void dismissProgressDlg(){
        // Dismisses only a showing dialog. The field is kept when it is not showing.
        if(mPDialog != null && mPDialog.isShowing()){
            try {
                mPDialog.dismiss();
                mPDialog = null;
            }catch (Exception e){
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final class OnlineHelpClient extends WebViewClient
    {
        /**
         * iPageCount and bRedirectedHSC are only read for logging in onReceivedError.
         */
        private boolean bRedirectedHSC = false;
        private boolean bHasError = false;
        private boolean bHasGobackDueError = false;
        private int iPageCount = 0;
        public void onPageFinished(WebView view, String url) {
            Log.d(LOG_TAG, "PageFinished: "+view.getProgress()+", URL:"+url);
            Log.d(LOG_TAG, "Title: "+ view.getTitle() +", URL:"+url);

            // JP builds treat a URL containing #end as the survey end. Other builds treat any
            // finished page whose URL lacks both query markers built in onCreate as complete, so
            // the first page, which carries them, is not counted.
            if (GlobalConstraints.isJPBuild()) {
                if(url.contains("#end")){
                    Log.e(LOG_TAG, "Questant Survey End");
                    if(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase.equals(InAppSurveyManager.getCurrentSurveyType())){
                        // Completion moves the next survey of the current type forward: by the
                        // annual day interval for SurveyTypeFirebase, or by three months for
                        // SurveyTypePMAC.
                        InAppSurveyManager.extendTimerWithDay(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase, InAppSurveyManager.firebaseIntervalAnnualInterval);
                    }else if(InAppSurveyManager.SurveyFrom.SurveyTypePMAC.equals(InAppSurveyManager.getCurrentSurveyType())){
                        InAppSurveyManager.extendTimerWithMonth(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, 3);
                    }
                    TMPWPPrefUtils.saveSurveyNeedDoLater(getApplicationContext(), false);
                    EventHelper.getInstanse().sendSurveyEvent("Complete");
                }

            } else {
                if (!url.contains("?id=") && !url.contains("?deviceID=")) {
                    EventHelper.getInstanse().sendSurveyEvent("Complete");
                    if(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase.equals(InAppSurveyManager.getCurrentSurveyType())){
                        InAppSurveyManager.extendTimerWithDay(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase, InAppSurveyManager.firebaseIntervalAnnualInterval);
                    } else if (InAppSurveyManager.SurveyFrom.SurveyTypePMAC.equals(InAppSurveyManager.getCurrentSurveyType())) {
                        InAppSurveyManager.extendTimerWithMonth(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, 3);
                    }
                    TMPWPPrefUtils.saveSurveyNeedDoLater(getApplicationContext(), false);
                }
            }

            // Progress runs from 0 to 100. At 50 or more the page counts as shown, which ends the
            // wait dialog and the timeout.
            if(view.getProgress() >= 50) {
                dismissProgressDlg();
                cancelTimer();
            }
            iPageCount++;
            // After an error, going back once returns to the last good page. Both flags are then
            // reset, so the next finished page starts clean.
            if(bHasError && !bHasGobackDueError && view.canGoBack()) {
                Log.d(LOG_TAG, "Go back in onPageFinished");
                view.goBack();
            }
            bHasError = false;
            bHasGobackDueError = false;
        }

        /**
         * Older error callback signature. It stops the wait and timeout and shows the
         * no-connection dialog, whose OK button finishes the activity. The flag lets the next
         * onPageFinished step back.
         */
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDlg();
            cancelTimer();
            bHasError = true;
            showDialog(LOCAL_INTENT_UNAVAILABLE);
            Log.d(LOG_TAG, "errorCode: "+errorCode+", description: "+description+", iPageCount: "+ iPageCount+", bRedirectedHSC: "+bRedirectedHSC+", view.canGoBack: "+view.canGoBack()+", URL: "+failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
