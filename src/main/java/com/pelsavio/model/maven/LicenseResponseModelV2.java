package com.pelsavio.model.maven;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the V2 license calls: the registry's job id and the VPN backend's answer to it. Gson
 * leaves a field null when its key is absent.
 */
public class LicenseResponseModelV2 {

	@SerializedName("job_id")
	private String jobId = null;
	@SerializedName("yamato_response")
	private YamatoResponse yamatoResponse = null;

	public String getJobId() {
		return jobId;
	}

	public YamatoResponse getYamatoResponse() {
		return yamatoResponse;
	}

	/**
	 * ok is true only when the VPN backend accepted the license; message says why not.
	 */
	public static class YamatoResponse {
		@SerializedName("ok")
		private boolean ok;
		@SerializedName("message")
		private String message = null;

		public boolean isOk() {
			return ok;
		}

		public String getMessage() {
			return message;
		}
	}
}
