package com.pelsavio.license;

import com.pelsavio.service.NetworkJobManager;

import java.util.Date;

/**
 * What LicenseManager asks of a license source. LicenseAdapter answers from the stored license
 * status and the network jobs.
 */
public interface LicensePlugin {

	Date getExpireDate(NetworkJobManager manager);

	boolean isExpired(boolean checkOfflineGP);

	/**
	 * Starts a license sync and returns its job id.
	 */
	String getLicense();

	/**
	 * Turns a purchase into a license and returns the job id ("" when it was only stored).
	 */
	String createLicense(Object... params);

	Object getLicenseStatus(Object... params);
}
