/*
 * Implements LicensePlugin by forwarding license queries, renewal checks and purchase handling to
 * the NetworkJobManager and PreferenceHelper singletons. getExpireDate turns a stored
 * epoch-seconds string into a Date in the license's time zone. createLicense either submits an
 * in-app subscription to the server or, before login, saves the purchase locally and broadcasts
 * that it is unfinished.
 */
package com.pelsavio.license;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.ServiceConfig;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;

import j$.util.DesugarTimeZone;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LicenseAdapter implements LicensePlugin {

	private static final String LOG_TAG = ServiceConfig
			.makeLogTag(LicenseAdapter.class);
	private Context context;

	public LicenseAdapter(Context context) {
		// Keeps only the application context, so the adapter does not hold on to an Activity
		// passed in.
		this.context = context.getApplicationContext();
	}

	@Override
	public Date getExpireDate(NetworkJobManager manager) {
		NetworkJobManager.LicenseInformation licenseStatus = manager.getLicenseStatus("EXPIRY_TIMEZONE", "EXPIREDATE", "BIZ_TYPE");

		Calendar calendar;
		// An empty time zone falls back to GMT. The zone sets the calendar's fields, but the
		// resulting instant depends only on the millisecond value.
		if (TextUtils.isEmpty(licenseStatus.expiryTimezone)) {
			calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone("GMT"), Locale.US);
		} else {
			calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone(licenseStatus.expiryTimezone), Locale.US);
		}
		try {
			// The stored expiry is in seconds, so "86400" becomes 86400000 ms. A non-numeric or
			// null value falls back to the epoch (0 ms).
			calendar.setTimeInMillis(Long.parseLong(licenseStatus.expireDate) * 1000);
		} catch (NumberFormatException e) {
			calendar.setTimeInMillis(0);
		}
		Date expireDate = calendar.getTime();

		Log.d(LOG_TAG, "TMPWP: licenseStatus.bizType = "+licenseStatus.bizType+" licenseStatus.expireDate = "+ licenseStatus.expireDate);
		Log.d(LOG_TAG, "TMPWP: expireDate = "+DateFormat.getDateInstance().format(expireDate));
		return expireDate;
	}

	@Override
	public boolean isExpired(boolean checkOfflineGP) {
		NetworkJobManager networkjob = NetworkJobManager.getInstance(context);
		int remainDays = Integer.parseInt(networkjob.getRemainDays());
		boolean expiredate = Utils.isExpired(networkjob.getExpireDate());
		boolean isRebuy = networkjob.isAutoRenew();
		boolean hashToRenew = false;
		if (checkOfflineGP) {
			if (remainDays > 0 && !expiredate) {
				if (networkjob.isLogin() && isRebuy) {
					hashToRenew = false;
				} else {hashToRenew = expiredate;}
			} else {
				hashToRenew = !isRebuy;
			}
		} else {
			if (remainDays > 0 && !expiredate) {
				hashToRenew = false;
			} else {hashToRenew = true;}
		}
		return hashToRenew;
	}

	@Override
	public String getLicense() {
		return NetworkJobManager.getInstance(context).startSyncAppDeviceInfo(true);
	}

	 enum LicenseType {
		NONE,
		LOCAL_FULL,
		BASIC,
		FULL
	}

	/**
	 * Before login, the purchase JSON and transaction ID are kept in preferences and "" is
	 * returned. After login, they go straight to CreateLicenseByInAppSubscription.
	 */
	private String createLicense(String json, String transactionID) {
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);

		if (!NetworkJobManager.getInstance(context).isLogin()) {
			Log.d("createLicense", "User haven't login,Need store license information local");
			preferenceHelper.setOriginalJson(json);
			preferenceHelper.setPurchaseTransactionID(transactionID);
			Log.d("createLicense", "Send broadcast");
			Intent i = new Intent("com.pelsavio.IAPUnCompleted");
			i.addCategory(context.getPackageName());
			// The query-result flag is consumed here: it is added to this one broadcast and then
			// cleared.
			if (SharedFileControl.isIapQueryResult()) {
				i.putExtra("is_from_iap_query", true);
				SharedFileControl.setIsIapQueryResult(false);
			}
			context.sendBroadcast(i);

			return "";
		}

		return NetworkJobManager.getInstance(context).CreateLicenseByInAppSubscription(true, json, transactionID);
	}

	/**
	 * Chooses between the account held in ServiceUtil and the one stored in preferences.
	 */
	protected String getAccount(boolean fromRawWifi) {
        if (fromRawWifi)
        {
            return ServiceUtil.account;
        }
        else
        {
			return PreferenceHelper.getInstance(context).account();
        }
	}

	@Override
	public String createLicense(Object... params) {
		return createLicense((String)params[0], (String)params[1]);
	}

	@Override
	public Object getLicenseStatus(Object... params) {
		return NetworkJobManager.getInstance(context).getLicenseStatus();
	}
}
