/*
 * A no-UI activity opened from the license notification's PendingIntent. It reads the trigger
 * extra, picks a purchase-related screen, clears the license notification and finishes at once.
 * The target screen starts only after account setup is complete. Otherwise, checkIAPCompleted
 * opens the main activity instead.
 */
package com.pelsavio.license;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.billing.PurchaseSucceed;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;

public class Notification4LicenseLauncher extends Activity {
	private static final String LOG_TAG = LogInformation
			.makeLogTag(Notification4LicenseLauncher.class);
	public static final String NotificationType = "showtype";
	public static final String TriggerFromWhere = "Trigger";
	/**
	 * Notification4License sends this value with each expiry notification.
	 */
	public static final int TriggerFromExpiredAlert = 1;
	public static final int TriggerFromPromotionNtn = 2;
	/**
	 * Shared with Notification4License, which posts under this ID.
	 */
	public static final int NOTIFICATION_ID = 783;

	/**
	 * Never changed, so checkIAPCompleted runs on every dispatch.
	 */
	private boolean isNeedCheckIAPCompelted = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "TrackedLauncher begin dispatch");

		Intent intentFromBroadcast = null;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			// A missing trigger extra reads as 0 and falls to the default branch, leaving no
			// target intent.
			switch (bundle.getInt(TriggerFromWhere)) {
			case TriggerFromExpiredAlert:
				Log.d(LOG_TAG, "Trigger from expired alert");
				intentFromBroadcast = new Intent();
				Log.d(LOG_TAG,
						"type is "
								+ bundle.getInt(NotificationType)
								+ ", then set the type to ServiceNotification4PatternScanLicense");
				// blockShowIAP4ExpireUser decides which screen to open: PurchaseSucceed when it
				// returns true, ExtendProtection otherwise.
				if (NetworkJobManager.getInstance(this)
						.blockShowIAP4ExpireUser()) {
					intentFromBroadcast.setClass(Notification4LicenseLauncher.this,
							PurchaseSucceed.class);
				} else {
					intentFromBroadcast.setClass(Notification4LicenseLauncher.this,
							ExtendProtection.class);
				}
				intentFromBroadcast.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The notification that was tapped is removed before handing off.
				clearNotification(getApplicationContext());
				break;
			case TriggerFromPromotionNtn:
				Log.d(LOG_TAG, "Trigger from promotion notification");
				intentFromBroadcast = new Intent();
				Log.d(LOG_TAG,
						"type is "
								+ bundle.getInt(NotificationType)
								+ ", then set the type to ServiceNotification4PatternScanLicense");
						intentFromBroadcast.setClass(Notification4LicenseLauncher.this,
								ExtendProtection.class);
				intentFromBroadcast.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				clearNotification(getApplicationContext());
				break;
			default:
				intentFromBroadcast = null;
				break;
			};

		boolean iapCompleted = true;
		if(isNeedCheckIAPCompelted){
			// This check may itself start the main activity as a side effect.
			iapCompleted = checkIAPCompleted();
		}
		Log.d(LOG_TAG, "Is iap completed:"+ iapCompleted);
		if(iapCompleted){
			startActivity(intentFromBroadcast);
		}

		}
		

		
		// Always finishes, with or without extras, so this activity never stays on the back stack.
		finish();
	}

	/**
	 * Returns the setup-completed flag. When it is false, the main activity is opened in place of
	 * the notification target.
	 */
	private boolean checkIAPCompleted(){
		boolean isFirstTime = PreferenceHelper.getInstance(this).isSetupAccountCompleted();
		Log.d(LOG_TAG, "Check need show Setup account:" + isFirstTime);
		if(!isFirstTime){
			Intent intent = new Intent(this, TMPWPMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		return isFirstTime;
	}
		/**
		 * Synchronized on the class, so concurrent callers cancel one at a time.
		 */
		public static synchronized void clearNotification(Context context) {
		Log.d(LOG_TAG, "clearNotification");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

}
