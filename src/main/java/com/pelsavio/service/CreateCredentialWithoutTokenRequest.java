/*
 * Posts an account credential request with only email and password, signed the same way as the
 * token variant. On a 200 or 201 response it chains a trial license sign-in for the returned
 * consumer account. Unlike the token variant, it stores nothing from the response: client_token is
 * checked for presence but not saved. ServiceUtil's access token and secret key must already be
 * set when genRequestString runs, since both go into the authorization header.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCredentialWithoutTokenRequest extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(CreateCredentialWithoutTokenRequest.class);

    
    private String account = null;
    private String password = null;
    public CreateCredentialWithoutTokenRequest(Boolean isSync, String account, String password, String jobID) {
        // The second flag is always the opposite of isSync; the strings are the start, success and
        // error intent actions and the target URL.
        super(isSync, !isSync, true, "com.pelsavio.start.CreateCredentialWithoutTokenRequest",
                "com.pelsavio.CreateCredentialWithoutTokenRequest.succ", "com.pelsavio.CreateCredentialWithoutTokenRequest.erro",
                ServiceConfig.HTTP_OMEGA_URL +"account.credentials", jobID);
        this.account = account;
        this.password = password;
       
        this.recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
     }
    
    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        
        Map<String, Object> parametersMap = new HashMap<String, Object>();
        parametersMap.put("email", this.account);
        
        
        parametersMap.put("password", this.password);
        parametersMap.put("application_id", "P_PWP");
        JSONObject json = new JSONObject(parametersMap);

        
        String requestString = json.toString();

        String dateOmega = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
        
        request.setHeader("Content-Type", "application/json;charset=utf-8");
        
        // The request ID joins the timestamp and device GUID; it is sent as a header and appended
        // to the HMAC key, so the signature is tied to this one request.
        String requestID = dateOmega + "-"
                + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        request.setHeader("omega-request-id", requestID);

        String accessToken = ServiceUtil.access_token;
        String tokenSecretKey = ServiceUtil.token_secret_key;
    
        // The signature covers the path, the exact serialized body and the server value, so the
        // returned body must not differ from requestString.
        String messageToEncrypt = 
                ServiceConfig.URL_OMEGA_PATH + "account.credentials" 
              + requestString + ServiceConfig.OMEGA_SERVER; 
        
        String omega_auth = "omega_auth2 " + accessToken
                + Utils.calculateRFC2104HMAC(tokenSecretKey+ requestID, messageToEncrypt);

        request.setHeader("authorization", omega_auth);

        
        Log.d(TAG, "CreateCredentialWithoutTokenRequest is send!");
        
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBodystring) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {

        Log.d(TAG, "responseBody is received");
        Log.d(TAG, "statusCode is " +statusCode);
            // 200 and 201 are both accepted; any other code throws ServiceErrorException with that
            // code.
            if(statusCode != 201 && statusCode != 200){
                Log.e(TAG, "GenerateAccessToken error! " + statusCode);
                throw new ServiceErrorException(statusCode);
            }
        
            JSONObject json = new JSONObject(responseBodystring);
            // These getString calls act only as presence checks, and each throws JSONException if
            // its key is missing; only consumer_account_id is kept.
            json.getString("credential_id");
            String consumer_account_id = json.getString("consumer_account_id");
            json.getString("client_token");
            json.getString("expiry");
            
            //sign in trial license request
            HTTPOmegaPatchJob  signInTrialLicense = new SignInTrialLicenseRequest(false,
                    consumer_account_id,
                    jobID);
            // The chained sign-in reuses this job's actions, delegate and jobID, so its success or
            // error is reported for the same job.
            signInTrialLicense.onSuccessIntentAction = onSuccessIntentAction;
      
            signInTrialLicense.onErrorIntentAction = onErrorIntentAction;
            signInTrialLicense.serviceDelegate = serviceDelegate;
            signInTrialLicense.internalExcute();
        return String.valueOf(statusCode);
    }

}
