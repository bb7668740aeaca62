/*
 * A write-only holder for the V2 registration body: callers fill it through setters, Gson
 * serializes it, and toString gives a one-line dump for logging; it has no getters.
 */
package com.pelsavio.model.maven;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Body of the V2 license registration. Besides the update fields it names the device and product,
 * and the device and product this registration replaces (empty when none).
 */
public class LicenseRequestModelV2 {

	@SerializedName("account_id")
	private String accountId = null;
	@SerializedName("device_id")
	private String deviceId = null;
	/**
	 * enableStatus and expirationDate are primitives, so unlike the String fields they are never
	 * null and Gson always sends them, as 0 when never set.
	 */
	@SerializedName("enable_status")
	private int enableStatus;
	@SerializedName("license_type")
	private String licenseType = null;
	@SerializedName("expiration_date")
	private long expirationDate;
	@SerializedName("product_id")
	private String productId = null;
	@SerializedName("replace_device_id")
	private String replaceDeviceId = null;
	@SerializedName("replace_pid")
	private String replacePid = null;
	@SerializedName("caid")
	private String caid = null;
	/**
	 * The Java name keeps the wire key's underscore, and its setter is setLicense_sn to match.
	 */
	@SerializedName("license_sn")
	private String license_sn = null;
	/**
	 * Gson writes the array as a JSON list of strings; a null array leaves the key out.
	 */
	@SerializedName("datacenters")
	private String[] datacenters = null;

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setEnableStatus(int enableStatus) {
		this.enableStatus = enableStatus;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setReplaceDeviceId(String replaceDeviceId) {
		this.replaceDeviceId = replaceDeviceId;
	}

	public void setReplacePid(String replacePid) {
		this.replacePid = replacePid;
	}

	public void setCaid(String caid) {
		this.caid = caid;
	}

	public void setLicense_sn(String license_sn) {
		this.license_sn = license_sn;
	}

	public void setDatacenters(String[] datacenters) {
		this.datacenters = datacenters;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the entries rather than the array's identity, for example [a, b],
		// and a null array prints as null.
		return "LicenseRequestModelV2{accountId=" + accountId + ", deviceId=" + deviceId
				+ ", enableStatus=" + enableStatus + ", licenseType=" + licenseType
				+ ", expirationDate=" + expirationDate + ", productId=" + productId
				+ ", replaceDeviceId=" + replaceDeviceId + ", replacePid=" + replacePid
				+ ", caid=" + caid + ", license_sn=" + license_sn
				+ ", datacenters=" + Arrays.toString(datacenters) + "}";
	}
}
