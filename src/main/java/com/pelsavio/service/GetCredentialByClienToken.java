/*
 * Fetches credentials for a client token with a GET to account.credentials, passing the token as a
 * query parameter. The URL and all headers, including the HMAC authorization, are built in the
 * constructor, so the timestamp and request ID are fixed when the job is created, not when it
 * runs. A 200 response hands the raw body to onSuccess and removes the job from the job store.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetCredentialByClienToken extends HTTPOmegaGetJob {

	public static final String TAG = ServiceConfig.makeLogTag(GetCredentialByClienToken.class);

	public GetCredentialByClienToken(Boolean isSync, String client_token, String jobID) {
		// Both flags after isSync are true here, and no URL goes to super; setRequest supplies it
		// below.
		super(
				isSync, true, true,"com.pelsavio.start.GetCredentialByClienToken","com.pelsavio.GetCredentialByClienToken.succ",
				"com.pelsavio.GetCredentialByClienToken.erro", jobID);

		String jobUrl = ServiceConfig.HTTP_OMEGA_URL +"account.credentials?client_token="+client_token ;

		Log.i(TAG, "GetCredentialByClienToken jobUrl: " + jobUrl);

		setRequest(jobUrl);
        String dateOmega = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
        
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        
        // The application context comes from Global rather than serviceDelegate.
        String requestID = dateOmega + "-"
                + GUIDGenerate.guidGenerate(Global.get(AppKeys.KeyAppContext));
        requestBuilder.addHeader("omega-request-id", requestID);

        String accessToken = ServiceUtil.access_token;
        String tokenSecretKey = ServiceUtil.token_secret_key;
    
        // No body is signed for this GET: the message is the path with its query string plus the
        // server value, so the token here must match the one in the URL.
        String messageToEncrypt = 
                ServiceConfig.URL_OMEGA_PATH + "account.credentials?client_token="+client_token 
              + ServiceConfig.OMEGA_SERVER; 
        
        String omega_auth = "omega_auth2 " + accessToken
                + Utils.calculateRFC2104HMAC(tokenSecretKey+ requestID, messageToEncrypt);
        
        requestBuilder.addHeader("authorization", omega_auth);

	}

	@Override
	protected String processResponseBody(int statusCode, String responseBodystring)
			throws ResponseDecodingException, ServiceErrorException {


		Log.d(TAG, "handling GetCredentialByClienToken http response");

		// Any code but 200 throws ServiceErrorException and skips onSuccess and job removal.
		if (statusCode != 200 ) {
			Log.e(TAG, "GetCredentialByClienToken incurs HTTP error code: " + statusCode);
			throw new ServiceErrorException(statusCode);
		}

		JobResult<String> jobResult = new JobResult<String>();
		jobResult.result = responseBodystring;

		onSuccess(jobResult);

		serviceDelegate.jobStore.deleteJob(jobID);
		Log.d(TAG, "GetCredentialByClienToken HTTP request success");
		return String.valueOf(statusCode);
	}

}
