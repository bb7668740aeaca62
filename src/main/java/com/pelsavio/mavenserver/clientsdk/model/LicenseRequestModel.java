/*
 * A plain holder for the registration body, filled through setters and turned into JSON by Gson;
 * every field is a String, status and date included, and starts null.
 */
package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the license registration (POST api/v1/vpn/licenses). Gson writes each field under its
 * JSON key; a field left null is not sent.
 */
public class LicenseRequestModel {

	/**
	 * The SerializedName keys are the wire names, so renaming a Java field leaves the JSON
	 * unchanged, while editing a key changes what the server receives.
	 */
	@SerializedName("account_id")
	private String accountId = null;
	@SerializedName("device_id")
	private String deviceId = null;
	@SerializedName("enable_status")
	private String enableStatus = null;
	@SerializedName("license_type")
	private String licenseType = null;
	/**
	 * The date is sent as whatever text the caller sets, with no format checked here.
	 */
	@SerializedName("expiration_date")
	private String expirationDate = null;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEnableStatus() {
		return enableStatus;
	}

	public void setEnableStatus(String enableStatus) {
		this.enableStatus = enableStatus;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

}
