/*
 * Registers this device on a license seat by POSTing its seat fields to HTTP_OMEGA_URL +
 * "license.seats", with the body signed under that endpoint name. On status 200 or 201 it stores
 * the licence from the answer. deviceInfo and storeLicense are static, so the sign-in and sync
 * jobs reuse the same request body and the same preference writes. The URL is built in the
 * constructor, so ServiceConfig.initString must already have run; otherwise the null
 * HTTP_OMEGA_URL turns into "nulllicense.seats".
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.ui.VersionInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device on a seat of a trial licence and stores the licence the server grants.
 */
public class RegisterSeatRequest extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(RegisterSeatRequest.class);
    /**
     * With the default OMEGA_URL_BUILD this is "license.seats". It serves both as the URL suffix
     * and as the prefix of the signed message.
     */
    static final String SEATS = ServiceConfig.OMEGA_URL_BUILD + ".seats";

    public RegisterSeatRequest(Boolean isSync, String jobID) {
        super(isSync, !isSync, true, "com.pelsavio.start.RegisterSeatRequest", "com.pelsavio.RegisterSeatRequest.succ",
                "com.pelsavio.RegisterSeatRequest.erro", ServiceConfig.HTTP_OMEGA_URL + SEATS, jobID);
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    /** The seat fields of this device (the fields of NetworkJobManager.seatObject). */
    static JSONObject deviceInfo(NetworkCommunicationService delegate) throws JSONException {
        // A new object is built on each call, so callers such as SignInTrialLicenseRequest can add
        // fields without changing another job's body.
        JSONObject device = new JSONObject();
        device.put("device_guid", delegate.prefHelper.uid());
        device.put("pid", delegate.prefHelper.pid());
        device.put("device_name", delegate.prefHelper.displayName());
        device.put("app_id", delegate.getPackageName());
        device.put("app_version", VersionInfo.getFullVerString());
        device.put("app_locale", delegate.prefHelper.locale());
        return device;
    }

    /**
     * Stores the licence of a seat answer {"pid", "license": {...}} as UseFullLicenseOnSeatRequest
     * does, and returns it.
     */
    static NetworkJobManager.LicenseInformation storeLicense(PreferenceHelper prefs, String responseBody) throws JSONException {
        // If the body is not JSON or has no "license" object, JSONException propagates from here,
        // before any preference is written.
        JSONObject obj = new JSONObject(responseBody);
        JSONObject licenseJS = obj.getJSONObject("license");
        NetworkJobManager.LicenseObject licenseOB = new NetworkJobManager.LicenseObject(licenseJS);
        // A licence without a sku gets an empty skuObject, so the sku fields read below are taken
        // from a non-null object.
        NetworkJobManager.skuObject sku = licenseOB.sku != null ? licenseOB.sku : new NetworkJobManager.skuObject();
        // An empty vid leaves the stored VID unchanged.
        if (!TextUtils.isEmpty(licenseOB.vid)) {
            prefs.setVID(licenseOB.vid);
        }
        String expiry_date = licenseOB.expiry_date;
        // Milliseconds from the server, seconds in the store.
        if (!TextUtils.isEmpty(expiry_date) && expiry_date.length() > 3) {
            expiry_date = expiry_date.substring(0, expiry_date.length() - 3);
        }
        NetworkJobManager.LicenseInformation info = new NetworkJobManager.LicenseInformation(licenseOB.license_id, licenseOB.key,
                licenseOB.status, sku.license_type, expiry_date, licenseOB.is_auto_renew ? "Y" : "N", licenseOB.remaining_days,
                licenseOB.expiry_timezone, licenseOB.ref_key);
        prefs.setLicenseStatus(info);
        // If "pid" is missing, getString throws JSONException at this point, after the licence
        // status, and possibly the VID, have already been written.
        prefs.setPID(obj.getString("pid"));
        if (licenseJS.has("sku")) {
            prefs.setSku(licenseJS.getJSONObject("sku").toString());
        }
        prefs.setFinishRegister(true);
        prefs.setActivateCodeType(sku.key_type);
        // Only an auto-renewing licence sets a plan ID, chosen by the sku unit Y, M or W. Any
        // other unit, or a licence that does not auto-renew, leaves the stored plan ID unchanged.
        if (licenseOB.is_auto_renew) {
            if ("Y".equals(sku.license_unit)) {
                prefs.setSubscriptionPlanID("4");
            } else if ("M".equals(sku.license_unit)) {
                prefs.setSubscriptionPlanID("3");
            } else if ("W".equals(sku.license_unit)) {
                prefs.setSubscriptionPlanID("8");
            }
        }
        return info;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        String requestBody = deviceInfo(serviceDelegate).toString();
        // The signature is computed over "license.seats" followed by the same body string that is
        // returned and sent.
        OmegaManagerRequest.signRequest(request, serviceDelegate, SEATS + requestBody);
        Log.d(TAG, "RegisterSeatRequest is send!");
        return requestBody;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        // Only 200 and 201 count as success. For example, 503 becomes ServiceErrorException(503),
        // an errno that is in EC_RECOVERABLE_ERROR_SET.
        if (statusCode != 200 && statusCode != 201) {
            throw new ServiceErrorException(statusCode);
        }
        JobResult<NetworkJobManager.LicenseInformation> result = new JobResult<NetworkJobManager.LicenseInformation>();
        // The licence is stored before onSuccess, and the queued job is deleted only after the
        // store has succeeded.
        result.result = storeLicense(serviceDelegate.prefHelper, responseBody);
        onSuccess(result);
        serviceDelegate.jobStore.deleteJob(jobID);
        return String.valueOf(statusCode);
    }
}
