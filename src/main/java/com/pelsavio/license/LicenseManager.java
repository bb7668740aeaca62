package com.pelsavio.license;

import android.content.Context;

import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.service.NetworkJobManager;

import java.util.Date;

/**
 * Static front of the license plugin (LicenseAdapter) for the screens, services and jobs.
 */
public class LicenseManager {

	private static LicensePlugin getPlugin(Context context) {
		return new LicenseAdapter(context);
	}

	/**
	 * Expired by the stored remaining days and expiry date, with no allowance for an auto-renewing
	 * store subscription.
	 */
	public static boolean isExpired(Context context) {
		return isExpired(context, false);
	}

	public static boolean isExpired(Context context, boolean checkOfflineGP) {
		return getPlugin(context).isExpired(checkOfflineGP);
	}

	public static Date getExpireDate(Context context, NetworkJobManager manager) {
		return getPlugin(context).getExpireDate(manager);
	}

	/**
	 * Returns the job id of the license creation, or "" when the purchase was only stored because
	 * nobody is signed in.
	 */
	public static String createLicense(Context context, String originalJson, String transactionID) {
		return getPlugin(context).createLicense(originalJson, transactionID);
	}

	/**
	 * Starts a license sync and returns its job id.
	 */
	public static String getLicense(Context context) {
		return getPlugin(context).getLicense();
	}

	public static Object getLicenseStatus(Context context) {
		return getPlugin(context).getLicenseStatus();
	}

	public static boolean isUnexpiredFullLicense(Context context) {
		return NetworkJobManager.getInstance(context).isUnexpiredFullLicense();
	}

	public static boolean isFullLicense(NetworkJobManager manager) {
		return manager.isFullLicense();
	}

	/**
	 * Called when the license business type changes: the premium-from time of the Firebase survey
	 * timer is set to now (kept only for a full license, and only the first time).
	 */
	public static void forceUpdateLicensePremiumFromTime() {
		InAppSurveyManager.setSurveyFirebaseTime(new Date());
	}
}
