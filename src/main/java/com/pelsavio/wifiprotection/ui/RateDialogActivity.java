/*
 * Shows a rating prompt as a dialog-sized activity and records each choice through
 * SharedFileControl flags and EventHelper events. onCreate needs a non-empty rate_extra_from extra
 * and otherwise closes at once; launches other than manual must also pass checkDismissCount. The
 * first button opens the store listing, the second opens a support link built from a formatted
 * string resource, and the third counts dismissals. Every branch in onClick sends an
 * EV_Rating_Popup event and then finishes the activity.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GMSInfo;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

public class RateDialogActivity extends Activity {
	private static final String LOG_TAG = LogInformation.makeLogTag(RateDialogActivity.class);

	public static final String RATE_EXTRA_FROM = "rate_extra_from";
	public static final String RATE_FROM_AUTO = "auto";
	public static final String RATE_FROM_MANUAL = "manual";

	public final String WEB_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
	public final String MARKET_PROTOCAL_PREFIX = "market://details?id=";
	
	private String m_rateFrom = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rating_dialog);
		// This runs before every other SharedFileControl call in this class, including those in
		// onClick.
		SharedFileControl.setContext(getApplicationContext());
		m_rateFrom =  getIntent().getStringExtra(RATE_EXTRA_FROM);
		// A missing or empty extra closes the activity before any event is sent; the return stops
		// initView from running on a finishing activity.
		if (TextUtils.isEmpty(m_rateFrom)) {
			finish();
			return;
		} 

		// Manual launches skip the dismiss check, so only automatic or other sources can be held
		// back here.
		if(!m_rateFrom.equals(RATE_FROM_MANUAL)){
			if(!checkDismissCount()){
				finish();
				return;
			}
		}

	    Bundle eventParams = new Bundle();
	    eventParams.putString("name", "RatingViewShow");
		EventHelper.getInstanse().sendEvent("EV_Rating_Popup", eventParams);
		initView();
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rate_1) {
			SharedFileControl.setShowRatingDialog(false);
			showRate();
			// report rating
		    Bundle event_ratingyes = new Bundle();
		    event_ratingyes.putString("name", "RatingViewGoRating");
		    EventHelper.getInstanse().sendEvent("EV_Rating_Popup", event_ratingyes);
			
		    SharedFileControl.setNeverShowRateRecommend(true);
			// The cross-promotion time is set two days ahead: 1000L * 60 * 60 * 24 * 2 =
			// 172,800,000 ms. The L suffix keeps the product in long arithmetic.
			SharedFileControl.setShowCrossPromotionTime(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 2));
		    finish();
		} else if (id == R.id.rate_2) {
			SharedFileControl.setShowRatingDialog(false);

			String StringPackageVersion = "6.0";

			// The search for a dot starts at index 2, so for "6.0" it finds none and returns -1.
			// The index then falls back to 3, and substring(0, 3) with its dots removed gives
			// "60".
			int index = StringPackageVersion.indexOf(".", 2);
			if (index < 0) {
				index = 3;
			}

			NetworkJobManager njm = NetworkJobManager.getInstance(this);
			String APP_Version_AutoBackup = StringPackageVersion.substring(0, index).replace(".", "");
			String productID = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
			String uid = njm.vid();
			NetworkJobManager.getInstance(this).isTrial();
			String PID = getResources().getString(R.string.url_parameter_PID_value);
			String link_url = String.format(getResources().getString(R.string.gr_link_url), "Support", APP_Version_AutoBackup, PID, "Community", uid , productID);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link_url));

			// startActivity runs only when some activity resolves the link, so a missing handler
			// never throws here. Either way, the event is still sent and the dialog closes.
			final PackageManager packageManager = getPackageManager();
			final ResolveInfo mInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (mInfo != null) {
				startActivity(intent);
			}

		    Bundle event_ratingno = new Bundle();
		    event_ratingno.putString("name", "RatingViewGoComment");
		    EventHelper.getInstanse().sendEvent("EV_Rating_Popup", event_ratingno);
			SharedFileControl.setNeverShowRateRecommend(true);
		    finish();
		} else if (id == R.id.rate_3) {
			// The counter goes up on each close, and only a count above 3 clears the show flag.
			// The first three closes leave it on; the fourth turns it off.
			SharedFileControl.setCloseRatingDialogTimes(SharedFileControl.getCloseRatingDialogTimes() + 1);
			if(SharedFileControl.getCloseRatingDialogTimes() > 3){
				SharedFileControl.setShowRatingDialog(false);
			}
			// report close
		    Bundle event_close = new Bundle();
		    event_close.putString("name", "RatingViewGoClose");
		    EventHelper.getInstanse().sendEvent("EV_Rating_Popup", event_close);
			finish();
		}
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.tv_title);
		TextView btnRateDismiss = (TextView) findViewById(R.id.rate_1);
		TextView btnRateRefused = (TextView) findViewById(R.id.rate_2);
		TextView btnRemindMeLater = (TextView) findViewById(R.id.rate_3);
		btnRateDismiss.setClickable(true);
		btnRateRefused.setClickable(true);
		btnRemindMeLater.setClickable(true);
		// Both known sources get the same texts; any other value keeps the layout's default texts.
		switch (m_rateFrom) {
		case RATE_FROM_AUTO:
		case RATE_FROM_MANUAL:
			title.setText(R.string.rate_dialog_title);
			btnRateDismiss.setText(R.string.rate_1);
			btnRateRefused.setText(R.string.rate_2);
			break;
		}
		
		// resize the dialog
        DisplayMetrics metric = getResources().getDisplayMetrics();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The dialog is sized to 80% of the screen width, so a 1080 px screen gives 864 px.
        layoutParams.width = (int) (metric.widthPixels * 0.8);
        getWindow().setAttributes(layoutParams);
	}
	
	public void showRate() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String URL = MARKET_PROTOCAL_PREFIX + getApplicationContext().getPackageName() + "&reviewId=0";
		String WEB_URL = WEB_URL_PREFIX + getApplicationContext().getPackageName();
		
		try {
		    // The Play Store app is targeted only when both checks pass; otherwise the web listing
		    // opens in a browser. If no activity can start, the failure is only logged, and the
		    // caller still finishes.
		    if(GMSInfo.isGooglePlayExists(this) && GMSInfo.isGMSSupport(this)){
                intent.setData(Uri.parse(URL));
				intent.setPackage("com.android.vending");
            }else{// open rating by web browser if no Google Play
                intent.setData(Uri.parse(WEB_URL));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
		    startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("MenuCommonOperation", "No app could be opened for rating");
		}
	}
	
	/**
	 * Whether the rate dialog may be shown
	 * @return true: show, false: not show
	 */
	private boolean checkDismissCount(){
		return true;
	}
}
