/*
 * PATCHes this device's seat fields plus a consumer account id to the "license.seats.sign_in"
 * endpoint. It then stores the returned licence through RegisterSeatRequest.storeLicense and
 * records the account id. The constructor leaves the URL empty and genRequestString sets it, so
 * the URL is built from ServiceConfig when the request is made.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs this device in to the account's licence (a trial one when the account has no other) and
 * stores it with the consumer account id.
 */
public class SignInTrialLicenseRequest extends HTTPOmegaPatchJob {
    public static final String TAG = ServiceConfig.makeLogTag(SignInTrialLicenseRequest.class);
    private final String consumerAccountID;

    public SignInTrialLicenseRequest(Boolean isSync, String consumerAccountID, String jobID) {
        super(isSync, !isSync, true, "com.pelsavio.start.SignInTrialLicenseRequest", "com.pelsavio.SignInTrialLicenseRequest.succ",
                "com.pelsavio.SignInTrialLicenseRequest.erro", "", jobID);
        this.consumerAccountID = consumerAccountID;
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        String endpoint = ServiceConfig.OMEGA_URL_BUILD + ".seats.sign_in";
        // One endpoint string serves as the URL suffix and as the prefix of the signed message,
        // e.g. "license.seats.sign_in" followed by the body.
        setRequest(ServiceConfig.HTTP_OMEGA_URL + endpoint);
        JSONObject body = RegisterSeatRequest.deviceInfo(serviceDelegate);
        body.put("consumer_account_id", consumerAccountID);
        String requestBody = body.toString();
        OmegaManagerRequest.signRequest(requestBuilder, serviceDelegate, endpoint + requestBody);
        return requestBody;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        // Statuses other than 200 and 201 become the errno; for example, 500 is in
        // EC_RECOVERABLE_ERROR_SET.
        if (statusCode != 200 && statusCode != 201) {
            throw new ServiceErrorException(statusCode);
        }
        JobResult<NetworkJobManager.LicenseInformation> result = new JobResult<NetworkJobManager.LicenseInformation>();
        result.result = RegisterSeatRequest.storeLicense(serviceDelegate.prefHelper, responseBody);
        // The account id is saved only after storeLicense succeeds. A response without a licence
        // or pid therefore leaves the previous account id in place.
        serviceDelegate.prefHelper.setConsumerAccountID(consumerAccountID);
        onSuccess(result);
        serviceDelegate.jobStore.deleteJob(jobID);
        return String.valueOf(statusCode);
    }
}
