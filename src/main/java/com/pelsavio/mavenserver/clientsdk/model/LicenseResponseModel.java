package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the JSON keys job_id and job_status onto these fields; when a key is absent its field
 * stays null.
 */
public class LicenseResponseModel {

	@SerializedName("job_id")
	private String jobId = null;
	@SerializedName("job_status")
	private String jobStatus = null;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

}
