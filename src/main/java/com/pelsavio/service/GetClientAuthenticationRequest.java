/*
 * Runs a two-step version check. It posts the device's guid, pid and current version to the
 * version-control server, reads the client id and token from the reply, then builds VersionControl
 * with them, the same delegate and the same job id, and runs it inside the response handling. The
 * revision is not sent in this request; it is only passed on to VersionControl.
 */
package com.pelsavio.service;

import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the client id and token of the version-control service, then runs VersionControl with them
 * under the same job id (it reports on VersionControl.succ / .erro).
 */
public class GetClientAuthenticationRequest extends HTTPPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(GetClientAuthenticationRequest.class);
    private final String currentVersion;
    private final String currentRevision;

    public GetClientAuthenticationRequest(Boolean isSync, String currentVersion, String currentRevision, String jobID) {
        // A synchronous job retries when possible but is not allowed a retry, and an asynchronous
        // job is the reverse.
        super(isSync, !isSync, true, "com.pelsavio.start.GetClientAuthenticationRequest",
                "com.pelsavio.GetClientAuthenticationRequest.succ", "com.pelsavio.GetClientAuthenticationRequest.erro",
                ServiceConfig.HTTP_VC_SERVER + "client_authentication", jobID);
        this.currentVersion = currentVersion;
        this.currentRevision = currentRevision;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        JSONObject body = new JSONObject();
        body.put("guid", serviceDelegate.prefHelper.uid());
        body.put("pid", serviceDelegate.prefHelper.pid());
        body.put("version", currentVersion);
        return body.toString();
    }

    @Override
    protected String processResponseBody(String responseBody) throws ResponseDecodingException, ServiceErrorException {
        String clientId;
        String clientToken;
        try {
            JSONObject json = new JSONObject(responseBody);
            // getString throws when either key is missing; that becomes a
            // ResponseDecodingException and no version check runs.
            clientId = json.getString("client_id");
            clientToken = json.getString("client_token");
        } catch (JSONException e) {
            throw new ResponseDecodingException(e);
        }
        Log.d(TAG, "client authentication done, check version");
        VersionControl versionControl = new VersionControl(GlobalConstraints.isJPBuild(), clientId, clientToken,
                currentVersion, currentRevision, jobID);
        // VersionControl is constructed directly rather than started, so it is given this job's
        // delegate before running.
        versionControl.serviceDelegate = serviceDelegate;
        // Called inline, so this method returns the body only after internalExcute returns.
        versionControl.internalExcute();
        return responseBody;
    }
}
