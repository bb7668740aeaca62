/*
 * Sends a signed DELETE to the "license.seats" URL. Its body names the device whose seat is freed,
 * taken from the "device_id" argument and sent as "device_guid". Only status 200 counts as success
 * and is passed to succeedWithBody.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frees the seat of a device: arguments {"device_id"}.
 */
public class SignOutFromSeatByDeviceIDRequest extends HTTPOmegaDeleteJob {
    public static final String TAG = ServiceConfig.makeLogTag(SignOutFromSeatByDeviceIDRequest.class);
    private final String deviceID;

    public SignOutFromSeatByDeviceIDRequest(Boolean isSync, String argJson, String jobID) throws JSONException {
        super(isSync, !isSync, true, "com.pelsavio.start.SignOutFromSeatByDeviceIDRequest",
                "com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ", "com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro",
                ServiceConfig.HTTP_OMEGA_URL + RegisterSeatRequest.SEATS, jobID);
        // A missing "device_id" yields "", which is then sent as the device_guid.
        deviceID = new JSONObject(argJson).optString("device_id");
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        JSONObject body = new JSONObject();
        body.put("device_guid", deviceID);
        String requestBody = body.toString();
        OmegaManagerRequest.signRequest(request, serviceDelegate, RegisterSeatRequest.SEATS + requestBody);
        return requestBody;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        // Unlike seat registration, 201 is not accepted here; for example, 204 becomes
        // ServiceErrorException(204), whose statusCode() returns 204.
        if (statusCode != 200) {
            throw new ServiceErrorException(statusCode);
        }
        return succeedWithBody(statusCode, responseBody);
    }
}
