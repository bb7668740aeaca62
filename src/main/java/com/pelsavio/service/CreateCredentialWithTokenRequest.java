/*
 * Posts an account credential request carrying email, password and a client token, signed with an
 * HMAC authorization header. On success it saves the returned client token and chains a trial
 * license sign-in. genRequestString builds the JSON body and sets the headers on the request;
 * processResponseBody checks the status, reads the response fields and starts
 * SignInTrialLicenseRequest under this job's ID and intent actions. The signing values come from
 * static fields in ServiceUtil, so those must be set before the request is generated.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCredentialWithTokenRequest extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(CreateCredentialWithTokenRequest.class);

    
    private String account = null;
    private String password = null;
    private String token = null;
    public CreateCredentialWithTokenRequest(Boolean isSync, String account, String password, String token, String jobID) {
        // The second flag is always the opposite of isSync; the three strings are the start,
        // success and error intent actions, and the URL ends in account.credentials.
        super(isSync, !isSync, true, "com.pelsavio.start.CreateCredentialWithTokenRequest",
                "com.pelsavio.CreateCredentialWithTokenRequest.succ", "com.pelsavio.CreateCredentialWithTokenRequest.erro",
                ServiceConfig.HTTP_OMEGA_URL +"account.credentials", jobID);
        
        this.account = account;
        this.password = password;
        this.token = token;
        this.recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
     }
    
    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        
        Map<String, Object> parametersMap = new HashMap<String, Object>();
        parametersMap.put("email", this.account);
        
        
        parametersMap.put("password", this.password);
        parametersMap.put("client_token", this.token);
        parametersMap.put("application_id", "P_PWP");
        JSONObject json = new JSONObject(parametersMap);

        
        String requestString = json.toString();

        // The timestamp and the device GUID form the request ID, which is sent as a header and
        // also appended to the HMAC key, so the key differs from one request to the next.
        String dateOmega = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
        
        request.setHeader("Content-Type", "application/json;charset=utf-8");
        
        String requestID = dateOmega + "-"
                + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        request.setHeader("omega-request-id", requestID);

        String accessToken = ServiceUtil.access_token;
        String tokenSecretKey = ServiceUtil.token_secret_key;
    
        // The signed message is the path, the JSON body just serialized and the server value
        // joined together; the body returned below must be exactly this string or the signature
        // will not match it.
        String messageToEncrypt = 
                ServiceConfig.URL_OMEGA_PATH + "account.credentials" 
              + requestString + ServiceConfig.OMEGA_SERVER; 
        
        // The digest follows the access token with no separator, after the fixed prefix and a
        // space.
        String omega_auth = "omega_auth2 " + accessToken
                + Utils.calculateRFC2104HMAC(tokenSecretKey+ requestID, messageToEncrypt);

        request.setHeader("authorization", omega_auth);

        
        Log.d(TAG, "CreateCredentialWithTokenRequest is send!");
        
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBodystring) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {

        Log.d(TAG, "responseBody is received");
        Log.d(TAG, "statusCode is " +statusCode);
            // Both 200 and 201 count as success; any other code, such as 400, ends the job with a
            // ServiceErrorException carrying that code.
            if(statusCode != 201 && statusCode != 200){
                Log.e(TAG, "GenerateAccessToken error! " + statusCode);
                throw new ServiceErrorException(statusCode);
            }
        
            JSONObject json = new JSONObject(responseBodystring);
            // credential_id and expiry are read only so that getString throws JSONException when
            // either key is missing; their values are discarded.
            json.getString("credential_id");
            String consumer_account_id = json.getString("consumer_account_id");
            String client_token = json.getString("client_token");
            json.getString("expiry");
            // saving SSO token
            SsoUtils.inputTokenContentAllPorvider(this.serviceDelegate.getApplicationContext(), client_token);
            
            
            //sign in trial license request
            HTTPOmegaPatchJob  signInTrialLicense = new SignInTrialLicenseRequest(false,
                    consumer_account_id,
                    jobID);
            // The chained job takes this job's success and error actions, its delegate and its
            // jobID, so its outcome is reported under the same job.
            signInTrialLicense.onSuccessIntentAction = onSuccessIntentAction;
      
            signInTrialLicense.onErrorIntentAction = onErrorIntentAction;
            signInTrialLicense.serviceDelegate = serviceDelegate;
            signInTrialLicense.internalExcute();
        // Returns the status code as text, for example "201"; this job calls no onSuccess of its
        // own.
        return String.valueOf(statusCode);
    }

}
