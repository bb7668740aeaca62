/*
 * Builds the PMAC RegisterDestinationID call that carries this device's push token, and on a "0"
 * responseCode records the token as registered. The constructor fixes the endpoint and error
 * handling, genRequestString assembles the parameters from the preferences and the device GUID,
 * and processResponseBody decodes the answer, writes the registration state, calls onSuccess and
 * then deletes the queued job by its id.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device's push (FCM) token with the PMAC server; once done the token is kept as
 * the registered one.
 */
public class RegisterDestinationIDRequest extends HTTPPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(RegisterDestinationIDRequest.class);
    private final String token;

    public RegisterDestinationIDRequest(Boolean isSync, String token, String jobID) {
        // The start action is listed in ServiceConfig.SINGLE_JOB_SET, so only the newest queued
        // token registration of this kind is kept.
        super(isSync, !isSync, true, "com.pelsavio.start.RegisterDestinationIDRequest", "com.pelsavio.RegisterDestinationIDRequest.succ",
                "com.pelsavio.RegisterDestinationIDRequest.erro", ServiceConfig.PMAC_SERVER + "RegisterDestinationID", jobID);
        this.token = token;
        recoverableErrorSet = ServiceConfig.PMAC_RECOVERABLE_ERROR_SET;
        // With the PMAC set, errnos 1009, 500, 502, 503 and 504 count as recoverable, and maxRetry
        // is 5.
        maxRetry = 5;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        Map<String, Object> parametersMap = new HashMap<String, Object>();
        parametersMap.put("UniqueID", GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext()));
        parametersMap.put("PID", serviceDelegate.prefHelper.pid());
        parametersMap.put("VID", serviceDelegate.prefHelper.vid());
        parametersMap.put("Locale", serviceDelegate.prefHelper.locale());
        parametersMap.put("CID", ServiceConfig.PMAC_CID);
        parametersMap.put("Platform", "Android");
        parametersMap.put("DestinationID", token);
        return ProtocolJsonParser.genRequest(getClass(), parametersMap);
    }

    @Override
    protected String processResponseBody(String responseBody) throws ResponseDecodingException, ServiceErrorException {
        String rc;
        try {
            rc = new JSONObject(responseBody).getString("responseCode");
        } catch (JSONException e) {
            throw new ResponseDecodingException(e);
        }
        // Any responseCode other than "0" becomes the errno; for example "503" gives
        // ServiceErrorException(503), which is in the recoverable set. A code that is not numeric
        // makes parseInt throw NumberFormatException instead.
        if (!rc.equals("0")) {
            Log.e(TAG, "Register destination id error! " + rc);
            throw new ServiceErrorException(Integer.parseInt(rc));
        }
        PreferenceHelper prefs = serviceDelegate.prefHelper;
        // The preferences are written before onSuccess, so the token is already stored as
        // registered when success is reported. The PID passed here is the current one, read from
        // the same preferences.
        prefs.setGcmRegistrationIDWithPidCheck(token, prefs.pid());
        prefs.setIsFCMRegister(true);
        prefs.setLastRegisteredFcmToken(token);
        prefs.setLastTmpnRegistrationTime(System.currentTimeMillis());
        JobResult<String> result = new JobResult<String>();
        result.result = token;
        onSuccess(result);
        serviceDelegate.jobStore.deleteJob(jobID);
        return rc;
    }
}
