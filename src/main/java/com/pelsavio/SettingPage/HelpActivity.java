/*
 * Shows the product's help pages in an in-app WebView, or hands the help URL to an external viewer
 * when NetworkJobManager says not to use the WebView. With a connection it loads the online help
 * URL built by getShowUrl under a custom user agent, guarded by a progress dialog and a
 * five-minute timer. Without one it loads a bundled asset page chosen by locale. OnlineHelpClient
 * watches page loads and errors, and can step back in history or fall back to the bundled page. It
 * also decides which links stay inside the WebView and which go to another app.
 */
package com.pelsavio.SettingPage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.CheckAssertsFileExist;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

public class HelpActivity extends ToolbarActivity {

	private final static String LOG_TAG = LogInformation.makeLogTag(HelpActivity.class);
	private final static String OFFLINE_HELP_BASENAME = "TMMS_Help";
	// MUP offline help file
	private final static String OFFLINE_HELP_BASENAME_MUP = "TMMS_Mup_Help";
	// for CESSP
	private final static String PID_CESSP_STRING = "CESSP";

	private WebView mWebView = null;
	CountDownTimer mTimer = null;
	ProgressDialog mPDialog = null;
	private final static int TIME_FOR_OUT = 5 * 60 * 1000;	// 5 minutes

	public static final String PARENTAL_CONTROLS_LOGS = "#Parental Controls History";
	/**
	 * URL fragment strings; this second one is already percent-encoded, while the first still
	 * holds literal spaces.
	 */
	public static final String PARENTAL_CONTROLS_APPROVED_LIST =
			"#Approved%20Sites%20%28Parental%20Controls%29";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inapp_survey_layout);
		initToolbar(R.id.toolbar);
		setTitle(R.string.help);

		mWebView = (WebView)findViewById(R.id.inAppWebView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		Utils.removeJavaScriptInterface(mWebView);

		mWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.clearCache(true);

		mWebView.setWebViewClient(new OnlineHelpClient());

		if(NetworkJobManager.getInstance(this).isOpenHelpInWebview()) {
			if(connectedToNetwork()){
				showSupport(mWebView);
			}
			else{
				showOfflineHelp(mWebView);
			}
		}
		else{
			showInBrowser();
		}
	}

	/**
	 * Its flags persist across loads, and each finished page resets bHasError and
	 * bHasGobackDueError. bRedirectedHSC, once true, is never cleared, so later errors are judged
	 * as happening after the fallback.
	 */
	final class OnlineHelpClient extends WebViewClient {

		private boolean bCleared = false;
		private boolean bRedirectedHSC = false;
		private boolean bHasError = false;
		private boolean bHasGobackDueError = false;
		private int iPageCount = 0;

		@Override
		public void onPageFinished(WebView view, String url){
			Log.d(LOG_TAG, "PageFinished: "+ view.getProgress() + ", URL:" + url);
			Log.d(LOG_TAG, "Title: "+view.getTitle() + ", URL:" + url);
			// Progress of 50 or more counts as loaded enough to drop the wait dialog and the
			// five-minute timeout. Lower values leave both running until a later finish or an
			// error.
			if(view.getProgress()>=50){
				dismissProgressDlg();
				cancelTimer();
			}
			// This counts finished pages; onReceivedError treats an error at count 0 as the very
			// first load failing.
			iPageCount++;
			if(bRedirectedHSC) {
				if(bCleared == false && url.startsWith("file:///")) {
					view.clearHistory();
					bCleared = true;
				}
			} else {
				// Our initial url may fail to load, webview will try
				// to redirect to
				// www.pelsavio.com/something ..._fail?&origin ...
				// In this case, we'll redirect to local HSC.

				// But for an invalid url in the start page,
				// we'll first back from it.
				// Then we have to trace what's hapenning by onReceivedError
				if(bHasError && !bHasGobackDueError && view.canGoBack()) {
					Log.d(LOG_TAG, "Go back in onPageFinished");
					view.goBack();
				}
			}
			bHasError = false;
			bHasGobackDueError = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			dismissProgressDlg();
			cancelTimer();
			bHasError = true;
			Log.d(LOG_TAG, "errorCode: "+errorCode +
					", description: "+description +
					", iPageCount: "+ iPageCount +
					", bRedirectedHSC: "+ bRedirectedHSC +
					", view.canGoBack: "+ view.canGoBack() +
					", URL: "+failingUrl);

			// An error before any page has finished loads the bundled help at once. Later errors
			// step back in history when possible, setting bHasGobackDueError so onPageFinished
			// does not step back a second time. With nothing to go back to, they also use the
			// bundled help.
			if(!bRedirectedHSC && iPageCount == 0){
				bRedirectedHSC = true;
				showOfflineHelp(view);
			} else {
				if(view.canGoBack()) {
					bHasGobackDueError = true;
					Log.d(LOG_TAG, "Go back in onReceivedError");
					view.goBack();
				} else {
					bRedirectedHSC = true;
					showOfflineHelp(view);
				}
			}
			// The toast appears only on the go-back path; after a fallback the bundled page is
			// shown instead of a message.
			if(!bRedirectedHSC){
				Toast.makeText(HelpActivity.this, getString(R.string.download_failure_toast), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e(LOG_TAG, "shouldOverrideUrlLoading , " + url);
			// This link re-runs the online-or-offline choice that onCreate made, based on the
			// current connection.
			if (url.contains("retry_trend_hsc")) {
				Log.e(LOG_TAG, "retry_trend_hsc" + url);
				if (connectedToNetwork()) {
					showSupport(view);
				} else {
					showOfflineHelp(view);
				}
				return true;
			} else if (shouldOpenUrlInWebView(url)) {
				Log.e(LOG_TAG, "shouldOpenUrlInWebView" + url);
				view.loadUrl(url);
				// The URL has already been passed to loadUrl, so returning false only lets the
				// WebView continue with it.
				return false;
			} else {
				Log.e(LOG_TAG, "open outer APP , " + url);
				// Any other link is handed to an external app, and the help screen closes.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				finish();
				return true;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history. With no history left, the activity finishes, but
		// the event still reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mWebView.canGoBack()) {
				mWebView.goBack();   //Back key
				return true;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean connectedToNetwork(){
		ConnectivityManager connectivityManager =
		(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	private void showOfflineHtml(final WebView wv, String offlineBasename) {
		if(wv==null) return;
		// The unlocalised asset path is the fallback for any locale whose file is absent.
		String urlfrmt = "file:///android_asset/"+ offlineBasename + ".htm";
		Configuration config = getApplicationContext().getResources().getConfiguration();
		String lang = config.locale.toString();
		//eg: zh-CN => zh_CN
		lang = com.pelsavio.util.LangMapping.getMapLang(lang, "_", com.pelsavio.util.LangMapping.LangMapFormat.LOWER_UPPER);
		// Any mapped tag containing "en" goes straight to the base file without a lookup.
		if(lang.contains("en")){
			wv.loadUrl(urlfrmt);
		}else{
			//eg: help_zh_CN.htm
			final String showfile = offlineBasename+"_"+lang+".htm";
			// The asset is looked for inside the installed package file before it is loaded.
			if(new CheckAssertsFileExist().checkExist(getPackageCodePath(), showfile)){
				wv.loadUrl("file:///android_asset/"+showfile);
			}else{
				wv.loadUrl(urlfrmt);
			}
		}
	}

	private void showOfflineHelp(final WebView wv) {
		showOfflineHtml(wv, OFFLINE_HELP_BASENAME);
	}

	private static String getUrlDomain(String url) {
		final String host_prefix = "://";
		if(url==null) { return ""; }
		int index = url.indexOf(host_prefix);
		if(index<0) {
			index = 0;
		} else {
			index += host_prefix.length();
		}
		int iSlash = url.indexOf("/", index);
		if(iSlash<0) {
			return url;
		}
		return url.substring(index, iSlash);
	}

	// Or else, we'd open it with outer app
	private static boolean shouldOpenUrlInWebView(String url) {
		if(url == null) {
			return false;
		}

		// Any of these fragments forces an external app, even for a pelsavio.com host. Outside
		// this list, only hosts containing "pelsavio.com" stay in the WebView.
		String[] must_open_domains = new String [] {
				"en-us/sitesurvey",
				"community.pelsavio.com",
				"home/pages/video-guides",
				"sso1.pelsavio.com",
				"ilostmyandroid",
				"lostdevice",
				"tmqa.jp/vbma_tounan"
		};

		for(int i = 0; i< must_open_domains.length ; i ++){
			if(url.toLowerCase().contains(must_open_domains[i])) {
				return false;
			}
		}

		return getUrlDomain(url).toLowerCase().contains("pelsavio.com");
	}

	public static String getShowUrl(Context cx) {
		int product_name_max_length = 3; //6.0
		// "6.0" has its dot at index 1, so searching from 2 gives -1 and iIndex becomes 3. Then
		// substring(0,3) is "6.0", and removing the dot yields "60".
		int iIndex = "6.0".indexOf(".", 2);
		if ( iIndex < 0 ){
			iIndex = product_name_max_length;
		}

		NetworkJobManager jm = NetworkJobManager.getInstance(cx);
		String version = "6.0".substring(0, iIndex).replace(".", "");
		String lang = LangMapping.getMapLang(cx.getResources().getConfiguration().locale.toString());
		String vid = jm.vid();
		jm.isTrial();
		String pid = cx.getResources().getString(R.string.url_parameter_PID_value);

		if(GlobalConstraints.isISPVersion()){
			pid = PID_CESSP_STRING;
		}

		// The help_url resource is filled in order with "OLH", the version, pid, vid and the
		// mapped language. ISP builds use "CESSP" in place of the resource PID.
		final String url = String.format(cx.getResources().getString(R.string.help_url), "OLH" , version,pid, vid, lang);
		Log.e(LOG_TAG, url);
		return url;
	}

	private void showSupport(final WebView wv){

		int product_name_max_length = 3; //6.0
		int iIndex = "6.0".indexOf(".", 2);
		if ( iIndex < 0 ){
			iIndex = product_name_max_length;
		}

		String lang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
		final String show_url = getShowUrl(this);
		String ua = "TMMS-";
		if(GlobalConstraints.isISPVersion()){
			ua = "TMMS-CESSP-";
		}
		// With the same index arithmetic as getShowUrl this gives, for example, "TMMS-6.0,<lang>",
		// or "TMMS-CESSP-6.0,<lang>" for ISP builds.
		ua += "6.0".substring(0, iIndex)+","+lang;
		Log.e(LOG_TAG, show_url);
		wv.getSettings().setUserAgentString(ua);
		// The timer starts before loading so that a load that never reaches 50% or errors still
		// closes the screen after 300000 ms.
		startTimer();
		wv.loadUrl(show_url);
		showProgressDlg();
	}

	private void showInBrowser(){
		final String show_url = getShowUrl(this);
		Log.e(LOG_TAG, show_url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(show_url));
		startActivity(intent);
		finish();

	}
	private void startTimer(){
		// Ticks every 500 ms do nothing; only expiry matters, and it finishes the activity.
		mTimer = new CountDownTimer(HelpActivity.TIME_FOR_OUT, 500) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				finish();
			}
		}.start();
	}
	private void cancelTimer(){
		try {
			if(mTimer!=null){
				mTimer.cancel();
				mTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Dismissing before super.onDestroy keeps the dialog from outliving its window. Cancelling the
     * timer stops a later onFinish from calling finish.
     */
    @Override
    public void onDestroy() {
        dismissProgressDlg();
        super.onDestroy();
        cancelTimer();
    }
    private void showProgressDlg(){
    	// An already visible dialog is reused rather than stacked. A user cancel finishes the
    	// whole activity.
    	if(mPDialog!=null && mPDialog.isShowing()){
    		return;
    	}
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getResources().getString(R.string.wait));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(true);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
	            finish();
			}
		});
        try {
        	mPDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    private void dismissProgressDlg(){
    	if (mPDialog != null && mPDialog.isShowing()) {
    		try	{
    			mPDialog.dismiss();
    			mPDialog = null;
			} catch (Exception e) {
			}
    	}
    }
	/**
	 * Static entry point for other screens; it only starts this activity, and onCreate then
	 * chooses online, offline or browser help.
	 */
	public static void showSupport(Context cx){
		Intent intent = new Intent(cx, HelpActivity.class);
		cx.startActivity(intent);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
