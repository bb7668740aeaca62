/*
 * Sends a delete for one credential ID to account.credentials, with the ID in a JSON body and the
 * same HMAC authorization headers as the credential create requests. A 200 response passes the raw
 * body to onSuccess and removes the job from the job store. Any other status throws
 * ServiceErrorException without this method deleting the job.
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

public class DeleteCredentialByCredentialID extends HTTPOmegaDeleteJob {
    public static final String TAG = ServiceConfig.makeLogTag(DeleteCredentialByCredentialID.class);

    
    private String Credential = null;
    public DeleteCredentialByCredentialID(Boolean isSync, String Credential, String jobID) {
        // The second flag is always the opposite of isSync; the URL is the same
        // account.credentials path the create requests post to.
        super(isSync, !isSync, true, "com.pelsavio.start.DeleteCredentialByCredentialID",
                "com.pelsavio.DeleteCredentialByCredentialID.succ", "com.pelsavio.DeleteCredentialByCredentialID.erro",
                ServiceConfig.HTTP_OMEGA_URL +"account.credentials", jobID);
        
        this.Credential = Credential;
    
        this.recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
             
     }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        
        Map<String, Object> parametersMap = new HashMap<String, Object>();
        parametersMap.put("credential_id", Credential);
        JSONObject json = new JSONObject(parametersMap);

        
        String requestString = json.toString();

        // The timestamp and device GUID make the request ID, which is sent as a header and
        // appended to the HMAC key.
        String dateOmega = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
        
        request.setHeader("Content-Type", "application/json;charset=utf-8");
        
        String requestID = dateOmega + "-"
                + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        request.setHeader("omega-request-id", requestID);

        String accessToken = ServiceUtil.access_token;
        String tokenSecretKey = ServiceUtil.token_secret_key;
    
        // The signature covers the path, the serialized body holding credential_id and the server
        // value, so a different ID yields a different signature.
        String messageToEncrypt = 
                ServiceConfig.URL_OMEGA_PATH + "account.credentials" 
              + requestString + ServiceConfig.OMEGA_SERVER; 
        
        String omega_auth = "omega_auth2 " + accessToken
                + Utils.calculateRFC2104HMAC(tokenSecretKey+ requestID, messageToEncrypt);

        request.setHeader("authorization", omega_auth);

        
        Log.d(TAG, "DeleteCredentialByCredentialID requestString is " +requestString);
        
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBodystring) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {

        Log.d(TAG, "DeleteCredentialByCredentialID responseBody is " +responseBodystring);
        Log.d(TAG, "DeleteCredentialByCredentialID statusCode is " +statusCode);
            // Only 200 is accepted here, unlike the create requests, which also take 201; a 204,
            // for example, throws ServiceErrorException.
            if(statusCode != 200){
                Log.e(TAG, "DeleteCredentialByCredentialID! " + statusCode);
                throw new ServiceErrorException(statusCode);
            }
            JobResult<String> jobResult = new JobResult<String>();
            jobResult.result = responseBodystring;
            // onSuccess runs before the job is removed from the store, so the result goes out
            // while the job is still stored.
            onSuccess(jobResult);
            serviceDelegate.jobStore.deleteJob(this.jobID);
        
        Log.d(TAG, "finished DeleteCredentialByCredentialID");
        return String.valueOf(statusCode);
    }

}
