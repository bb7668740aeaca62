/*
 * PUT job that selects a credential for the fixed application "P_PWP" at the
 * account.credentials.choice endpoint. genRequestString builds the JSON body and, as side effects
 * on the request, sets the content type, a request id and an HMAC authorization header;
 * processResponseBody reduces the reply to its status code as text.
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

public class SetCredentialByApplicationID extends HTTPOmegaPutJob{
    public static final String TAG = ServiceConfig.makeLogTag(SetCredentialByApplicationID.class);
    private String Credential = null;

    public SetCredentialByApplicationID(Boolean isCachable, String Credential, String jobId){
        // The second superclass flag is always the opposite of isCachable.
        super(isCachable,!isCachable ,true, "com.pelsavio.start.SetCredentialByApplicationID", "com.pelsavio.SetCredentialByApplicationID.succ",
                "com.pelsavio.SetCredentialByApplicationID.erro", ServiceConfig.HTTP_OMEGA_URL+"account.credentials.choice", jobId);
        this.Credential = Credential;
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException{
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("credential_id", Credential);
        dataMap.put("application_id", "P_PWP");
        JSONObject json = new JSONObject(dataMap);
        String requestString = json.toString();
        // Pattern "ssss" pads seconds to four digits, so 5 seconds prints as "0005".
        String id = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
        request.setHeader("Content-Type", "application/json;charset=utf-8");
        // The same id goes into the omega-request-id header and the HMAC key, so both must come
        // from this single value.
        id = id + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        request.setHeader("omega-request-id", id);

        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        // The signed text includes the exact body string, so the body sent must match
        // requestString character for character.
        String message = ServiceConfig.URL_OMEGA_PATH + "account.credentials.choice" + requestString + ServiceConfig.OMEGA_SERVER;
        Log.e(TAG, "message:" + message);
        String messageKey = token_secret_key + id;
        // Token and signature are joined with no separator, and both token values are read from
        // ServiceUtil statics that must already be set.
        String value = "omega_auth2 "+access_token+Utils.calculateRFC2104HMAC(messageKey, message);
        request.setHeader("authorization", value);
        Log.d(TAG, "SetCredentialByApplicationID requestString is " + requestString);
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException,
            ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "SetCredentialByApplicationID responseBody is " + responseBody);
        Log.d(TAG, "SetCredentialByApplicationID statusCode is " + statusCode);
        // The body is only logged; callers get the code as text, such as "200".
        return String.valueOf(statusCode);
    }
}
