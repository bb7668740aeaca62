package com.pelsavio.model.maven;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Body of the V2 license update for one product and device (the two are path parameters of the
 * call). expiration_date is in seconds since the epoch, enable_status 1 for a valid license and 0
 * for an expired one.
 */
public class LicenseUpdateModelV2 {

	@SerializedName("account_id")
	private String accountId = null;
	@SerializedName("enable_status")
	private int enableStatus;
	@SerializedName("license_type")
	private String licenseType = null;
	@SerializedName("expiration_date")
	private long expirationDate;
	@SerializedName("datacenters")
	private String[] datacenters = null;
	@SerializedName("caid")
	private String caid = null;
	@SerializedName("license_sn")
	private String license_sn = null;

	public void setAccountId(String accountId) {
		this.accountId = accountId;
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

	public void setDatacenters(String[] datacenters) {
		this.datacenters = datacenters;
	}

	public void setCaid(String caid) {
		this.caid = caid;
	}

	public void setLicense_sn(String license_sn) {
		this.license_sn = license_sn;
	}

	@Override
	public String toString() {
		return "LicenseUpdateModelV2{accountId=" + accountId + ", enableStatus=" + enableStatus
				+ ", licenseType=" + licenseType + ", expirationDate=" + expirationDate
				+ ", datacenters=" + Arrays.toString(datacenters) + ", caid=" + caid
				+ ", license_sn=" + license_sn + "}";
	}
}
