/*
 * Requests end-of-support information for the installed version and hands it back as a
 * VersionControlType. The constructor builds the GET URL through ServiceUtil from the PID string
 * resource, the region ("JP" or "global"), and the current version and revision, and adds client
 * ID and token headers. processResponseBody requires "type", "eosdate" and "url" in the JSON
 * response. It wraps them in the result passed to onSuccess and then deletes the job from the job
 * store.
 */
package com.pelsavio.service;

import android.content.Context;

import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionControl extends HTTPGetJob
{
    public static final String TAG = ServiceConfig.makeLogTag(VersionControl.class);

    public VersionControl(Boolean IsJP,
                          String clientId,
                          String clientToken,
                          String currentVersion,
                          String currentRevision,
                          String jobID){
        super(IsJP,                          				 /*  [b] isJP                  */
                true,                            				 /*  [b] requireUID            */
                true,                            				 /*  [b] requirePIDExist       */
                "com.pelsavio.start.VersionControl",			 /*  [s] receiverID            */
                "com.pelsavio.VersionControl.succ",			 /*  [s] follow resp msg ID    */
                "com.pelsavio.VersionControl.erro",			 /*  [s] follow error msg ID   */
                jobID);

        // If the application context is unavailable, the request is set with this empty URL.
        String vcURL = "";

        Context gContext = Global.get(AppKeys.KeyAppContext);
        if (gContext != null)
        {
            vcURL = (GlobalConstraints.isJPBuild())
                    ? ServiceUtil.genVersionControlURL(gContext, gContext.getResources().getString(R.string.url_parameter_PID_value)
                                                        , "JP",  currentVersion, currentRevision)
                    : ServiceUtil.genVersionControlURL(gContext, gContext.getResources().getString(R.string.url_parameter_PID_value)
                                                        , "global",  currentVersion, currentRevision);
        }
        Log.e(TAG, vcURL);

        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        // Client ID and token are passed through as given, with no null check.
        header.put("TMMSApiAuth_ClientID", clientId);
        header.put("TMMSApiAuth_ClientToken", clientToken);
        Log.e(TAG, clientId);

        setRequest(vcURL, header);
    }

    @Override
    protected String processResponseBody(String responseBody)
            throws ResponseDecodingException, ServiceErrorException
    {
        Log.d(TAG, "VersionControlResponse " + responseBody);

        try
        {
            // A missing key or non-JSON body becomes ResponseDecodingException; in that case
            // onSuccess is not called and the job is not deleted.
            JSONObject jsonResp = new JSONObject(responseBody);

            String type = jsonResp.getString("type");
            String eosdate = jsonResp.getString("eosdate");
            String url = jsonResp.getString("url");

            VersionControlType newObj = new VersionControlType(type, eosdate, url);

            Log.e(TAG, type);
            Log.e(TAG, eosdate);
            Log.e(TAG, url);

            JobResult<VersionControlType> resultObject  = new JobResult<VersionControlType>();
            resultObject.result = newObj;
            onSuccess(resultObject);
        }
        catch (JSONException jex)
        {
            jex.printStackTrace();
            throw new ResponseDecodingException(jex);
        }

        Log.d(TAG, "finished VersionControl");
        serviceDelegate.jobStore.deleteJob(jobID);
        // The return value is always null; the parsed data reaches callers only through onSuccess.
        return null;
    }

    /**
     * Plain holder for the three response strings, stored unvalidated.
     */
    public static class VersionControlType implements Serializable {
        public String type;
        public String EOSDate;
        public String url;

        public VersionControlType(String t, String eosd, String u){
            type = t;
            EOSDate = eosd;
            url = u;
        }
    }
}
