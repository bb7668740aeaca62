/*
 * POSTs an email and a password to "account.password_check", signed over that endpoint name
 * followed by the body, and treats status 200 as a correct password. Any other status, for example
 * 403, is thrown as ServiceErrorException(403), and statusCode() returns that same status.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks an account's password before signing out: arguments {email, pwd}. 200 = right password.
 */
public class SignOutQueryByEmailAndPwdRequest extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(SignOutQueryByEmailAndPwdRequest.class);
    private final JSONObject args;

    public SignOutQueryByEmailAndPwdRequest(Boolean isSync, String argJson, String jobID) throws JSONException {
        super(isSync, !isSync, true, "com.pelsavio.start.SignOutQueryByEmailAndPwdRequest",
                "com.pelsavio.SignOutQueryByEmailAndPwdRequest.succ", "com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro",
                ServiceConfig.HTTP_OMEGA_URL + "account.password_check", jobID);
        // The arguments are parsed once, in the constructor; malformed argJson throws
        // JSONException there.
        args = new JSONObject(argJson);
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        JSONObject body = new JSONObject();
        body.put("email", args.optString("email"));
        // The argument key "pwd" is sent under "password", and a missing key is sent as an empty
        // string.
        body.put("password", args.optString("pwd"));
        String requestBody = body.toString();
        OmegaManagerRequest.signRequest(request, serviceDelegate, "account.password_check" + requestBody);
        return requestBody;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        if (statusCode != 200) {
            throw new ServiceErrorException(statusCode);
        }
        return succeedWithBody(statusCode, responseBody);
    }
}
