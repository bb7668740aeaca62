/*
 * POSTs a licence e-mail request to HTTP_OMEGA_URL + "account.emails". The body is built from the
 * caller's JSON arguments plus the stored consumer account id and device GUID, and is signed over
 * the endpoint name followed by the body. Status 200 or 201 is passed to succeedWithBody; any
 * other status becomes the errno.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to mail the account about its licence: arguments {email_type_name,
 * transfer_device_name, licenseString}; the account and device are added.
 */
public class SendEmailRequest extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(SendEmailRequest.class);
    private final JSONObject args;

    public SendEmailRequest(Boolean isSync, String argJson, String jobID) throws JSONException {
        super(isSync, !isSync, true, "com.pelsavio.start.SendEmailRequest", "com.pelsavio.SendEmailRequest.succ",
                "com.pelsavio.SendEmailRequest.erro", ServiceConfig.HTTP_OMEGA_URL + "account.emails", jobID);
        // If argJson is malformed, the constructor throws JSONException before any request is
        // built.
        args = new JSONObject(argJson);
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        JSONObject body = new JSONObject();
        // optString returns "" for a missing key, so an absent type or device name is sent as an
        // empty string.
        body.put("email_type_name", args.optString("email_type_name"));
        body.put("transfer_device_name", args.optString("transfer_device_name"));
        // Without licenseString the license field is an empty object. A licenseString that is not
        // a JSON object throws JSONException here, at request time.
        body.put("license", new JSONObject(args.optString("licenseString", "{}")));
        body.put("consumer_account_id", serviceDelegate.prefHelper.getConsumerAccountID());
        body.put("device_guid", serviceDelegate.prefHelper.uid());
        String requestBody = body.toString();
        OmegaManagerRequest.signRequest(request, serviceDelegate, "account.emails" + requestBody);
        return requestBody;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        if (statusCode != 200 && statusCode != 201) {
            throw new ServiceErrorException(statusCode);
        }
        return succeedWithBody(statusCode, responseBody);
    }
}
