/*
 * Posts the caller's account JSON unchanged to the Omega account.accounts endpoint, signed, and
 * treats only 200 or 201 as success.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;

import org.json.JSONException;

/**
 * Creates an account: arguments {email, password, firstName, lastName, phone, countryId,
 * subscribeFlag}, sent as they are.
 */
public class CreateAccountRequest extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(CreateAccountRequest.class);
    private final String argJson;

    public CreateAccountRequest(Boolean isSync, String argJson, String jobID) {
        // A synchronous job retries when possible but is not allowed a retry, and an asynchronous
        // job is the reverse; the job is cancelled on close.
        super(isSync, !isSync, true, "com.pelsavio.start.CreateAccountRequest", "com.pelsavio.CreateAccountRequest.succ",
                "com.pelsavio.CreateAccountRequest.erro", ServiceConfig.HTTP_OMEGA_URL + "account.accounts", jobID);
        this.argJson = argJson;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        // The signature covers the endpoint name followed by the body, so the returned string must
        // be exactly argJson.
        OmegaManagerRequest.signRequest(request, serviceDelegate, "account.accounts" + argJson);
        return argJson;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        // Any other status, for example 409, becomes a ServiceErrorException that the base job
        // sorts by its recoverable error set.
        if (statusCode != 200 && statusCode != 201) {
            throw new ServiceErrorException(statusCode);
        }
        return succeedWithBody(statusCode, responseBody);
    }
}
