/*
 * Holds a license job's status and response text as a Gson-mapped bean: the JSON keys job_status
 * and job_response fill the two fields, which stay null when a key is absent.
 */
package com.pelsavio.mavenserver.clientsdk.model;

import com.google.gson.annotations.SerializedName;

public class LicensejobResponseModel {

	@SerializedName("job_status")
	private String jobStatus = null;
	@SerializedName("job_response")
	private String jobResponse = null;

	/**
	 * Get jobStatus
	 * 
	 * @return jobStatus
	 **/
	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	/**
	 * Get jobResponse
	 * 
	 * @return jobResponse
	 **/
	public String getJobResponse() {
		return jobResponse;
	}

	public void setJobResponse(String jobResponse) {
		this.jobResponse = jobResponse;
	}

}
