/*
 * Builds a device-info body, adds the purchase data and the consumer account id, signs it and
 * posts it to the in-app licences endpoint. On 200 or 201 the reply is stored as the licence and
 * reported as this job's result, and then the job is removed from the job store.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a store subscription into a licence on this device's seat: arguments {originalJson,
 * transactionID}. The server checks the purchase; the licence it grants is stored.
 */
public class CreateLicenseByInAppSubscription extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(CreateLicenseByInAppSubscription.class);
    private final JSONObject args;

    /**
     * The arguments are parsed at once, so malformed JSON throws here, before any request exists.
     */
    public CreateLicenseByInAppSubscription(Boolean isSync, String argJson, String jobID) throws JSONException {
        super(isSync, !isSync, true, "com.pelsavio.start.CreateLicenseByInAppSubscription",
                "com.pelsavio.CreateLicenseByInAppSubscription.succ", "com.pelsavio.CreateLicenseByInAppSubscription.erro",
                ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".licenses.in_app", jobID);
        args = new JSONObject(argJson);
        // Switches to the EC recoverable error set, so the base job decides retries for this
        // endpoint by that set.
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        JSONObject body = RegisterSeatRequest.deviceInfo(serviceDelegate);
        // optString sends a missing key as an empty string rather than failing.
        body.put("original_json", args.optString("originalJson"));
        body.put("transaction_id", args.optString("transactionID"));
        body.put("consumer_account_id", serviceDelegate.prefHelper.getConsumerAccountID());
        String requestBody = body.toString();
        // The signed text is the endpoint path plus this exact body, so the body must not change
        // after signing.
        OmegaManagerRequest.signRequest(request, serviceDelegate, ServiceConfig.OMEGA_URL_BUILD + ".licenses.in_app" + requestBody);
        return requestBody;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        if (statusCode != 200 && statusCode != 201) {
            throw new ServiceErrorException(statusCode);
        }
        JobResult<NetworkJobManager.LicenseInformation> result = new JobResult<NetworkJobManager.LicenseInformation>();
        // The licence that storeLicense returns becomes the result handed to onSuccess.
        result.result = RegisterSeatRequest.storeLicense(serviceDelegate.prefHelper, responseBody);
        onSuccess(result);
        // The job is deleted from the store only after success has been reported; an exception
        // thrown earlier skips the deletion.
        serviceDelegate.jobStore.deleteJob(jobID);
        // Returns the status as text, for example "201".
        return String.valueOf(statusCode);
    }
}
