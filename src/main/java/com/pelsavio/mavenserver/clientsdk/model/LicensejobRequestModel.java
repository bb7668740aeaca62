package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the license job query (api/v1/vpn/licensejobs): the job id a registration returned.
 */
public class LicensejobRequestModel {

	@SerializedName("job_id")
	private String jobId = null;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

}
