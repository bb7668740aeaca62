/*
 * PUTs this device's seat fields to "license.seats", signed the same way as RegisterSeatRequest.
 * On status 200 or 201 it stores the returned licence through RegisterSeatRequest.storeLicense. It
 * reads the previous licence first, so that after the new one is stored it can save the old expiry
 * date and flag a changed licence ID.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends this device's seat fields and stores the licence the server now holds for the seat. A
 * licence other than the stored one marks the licence change; the previous expiry date is kept
 * as the last one.
 */
public class SyncAppDeviceInfoRequest extends HTTPOmegaPutJob {
    public static final String TAG = ServiceConfig.makeLogTag(SyncAppDeviceInfoRequest.class);

    public SyncAppDeviceInfoRequest(Boolean isSync, String jobID) {
        super(isSync, !isSync, true, "com.pelsavio.start.SyncAppDeviceInfoRequest", "com.pelsavio.SyncAppDeviceInfoRequest.succ",
                "com.pelsavio.SyncAppDeviceInfoRequest.erro", ServiceConfig.HTTP_OMEGA_URL + RegisterSeatRequest.SEATS, jobID);
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        String requestBody = RegisterSeatRequest.deviceInfo(serviceDelegate).toString();
        OmegaManagerRequest.signRequest(request, serviceDelegate, RegisterSeatRequest.SEATS + requestBody);
        return requestBody;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        if (statusCode != 200 && statusCode != 201) {
            throw new ServiceErrorException(statusCode);
        }
        PreferenceHelper prefs = serviceDelegate.prefHelper;
        // This must be read before storeLicense overwrites the stored licence status; read
        // afterwards, the new licence would be compared with itself.
        NetworkJobManager.LicenseInformation old = prefs.licenseStatus();
        NetworkJobManager.LicenseInformation info = RegisterSeatRequest.storeLicense(prefs, responseBody);
        // A null previous expiry date is stored as "".
        prefs.setLastExpireDate(old.expireDate == null ? "" : old.expireDate);
        // For example, an old ID "A" and a new ID "B" set the change flag. An empty old ID, as
        // before any licence was stored, never sets it, and an unchanged ID leaves the flag as it
        // was.
        if (!TextUtils.isEmpty(old.licenseID) && !old.licenseID.equals(info.licenseID)) {
            prefs.setLicenseChange(true);
        }
        JobResult<NetworkJobManager.LicenseInformation> result = new JobResult<NetworkJobManager.LicenseInformation>();
        result.result = info;
        onSuccess(result);
        serviceDelegate.jobStore.deleteJob(jobID);
        return String.valueOf(statusCode);
    }
}
