/*
 * Claims a seat on a given license for this device and stores the resulting license state.
 * genRequestString builds a JSON body naming the license, targets the seats.use_license path for
 * the device uid, and signs it with an HMAC header. processResponseBody accepts only 200 or 201
 * responses. It parses the license and saves VID, license status, PID, SKU, registration and
 * subscription data through prefHelper and SharedFileControl, then reports the result through
 * onSuccess and deletes the job from the job store.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UseFullLicenseOnSeatRequest extends HTTPOmegaPatchJob {

    private static final String TAG = ServiceConfig.makeLogTag(UseFullLicenseOnSeatRequest.class);
    /**
     * License to claim; sent as license.license_id in the request body.
     */
    private String LicenseID;


    public UseFullLicenseOnSeatRequest(Boolean isJP, String licenseid, String jobID){
        // Full authorization is required only for non-JP builds, and a PID must already exist.
        super(isJP, /* requireAllAuth     = */ !isJP,
                /* requirePIDExist     = */ true,
                /* receiverID          = */ "com.pelsavio.start.UseFullLicenseOnSeatRequest",
                /* follow resp msg ID  = */ "com.pelsavio.UseFullLicenseOnSeatRequest.succ",
                /* f resp msg ID       = */ "com.pelsavio.UseFullLicenseOnSeatRequest.erro",
                "",
                jobID);
        LicenseID = licenseid;
    }


    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        // This path must match the one rebuilt in authStr below; if they differ, the signature
        // covers a different path from the one requested.
        jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".seats.use_license/device_guid=" + serviceDelegate.prefHelper.uid();
        Log.d(TAG, jobURL);
        setRequest(jobURL);

        JSONObject licenseIDjs = new JSONObject();
        // The body has the form {"license":{"license_id":...}}; with a null LicenseID, org.json
        // drops the key and the body becomes {"license":{}}.
        licenseIDjs.put("license_id", LicenseID);

        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("license",licenseIDjs);

        String requestBody = jsonQuery.toString();
        String dateFormat = "yyyyMMdd_HHmmssss";
        String omega_request_id = new SimpleDateFormat(dateFormat, Locale.US).format(new Date());

        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");

        // The request id is the formatted local time, a "-", and a device GUID, and it also goes
        // into the HMAC key below.
        omega_request_id = omega_request_id + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        requestBuilder.addHeader("omega-request-id", omega_request_id);
        Log.e(TAG, "omega-request-id:" + omega_request_id);
        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        String authStr = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".seats.use_license/device_guid=" + serviceDelegate.prefHelper.uid() + requestBody + ServiceConfig.OMEGA_SERVER;
        // The header is "omega_auth2 ", then the access token, then an HMAC over path, body and
        // server name keyed with the token secret plus the request id. It must be computed after
        // the request id is final.
        String authHeader = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(token_secret_key + omega_request_id, authStr);
        requestBuilder.addHeader("authorization", authHeader);

        Log.d(TAG, "UseFullLicenseOnSeatRequest is send!");
        Log.d(TAG, "requestString is " + requestBody);
        return requestBody;

    }

    @Override
    protected String processResponseBody(int responseCode, String responseBody)
            throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + responseCode);
        // Any other status throws ServiceErrorException with that code before anything is stored.
        if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != 200) {
            Log.e(TAG, "error! " + responseCode);
            throw new ServiceErrorException(responseCode);
        }else{

            JSONObject obj=new JSONObject(responseBody);
            // Missing pid, license or sku keys throw JSONException. A missing sku is reached only
            // after the VID may already have been saved.
            String PID = obj.getString("pid");

            JSONObject licenseJS = obj.getJSONObject("license");
            NetworkJobManager.LicenseObject licenseOB = new NetworkJobManager.LicenseObject(licenseJS);

            if(!TextUtils.isEmpty(licenseOB.vid))
            {
                serviceDelegate.prefHelper.setVID(licenseOB.vid);
            }

            JSONObject skuJS = licenseJS.getJSONObject("sku");

            String is_auto_renew = "N";
            if(licenseOB.is_auto_renew)
                is_auto_renew = "Y";
            String expiry_date = licenseOB.expiry_date;

            // A non-empty expiry date loses its last three characters; a 19-character value keeps
            // its first 16. A null or empty value is kept as is.
            if(!TextUtils.isEmpty(licenseOB.expiry_date))
                expiry_date = licenseOB.expiry_date.substring(0, licenseOB.expiry_date.length() - 3);

            NetworkJobManager.LicenseInformation newObj = new NetworkJobManager.LicenseInformation(licenseOB.license_id, licenseOB.key, licenseOB.status, licenseOB.sku.license_type,
                    expiry_date, is_auto_renew, licenseOB.remaining_days, licenseOB.expiry_timezone, licenseOB.ref_key);

            serviceDelegate.prefHelper.setLicenseStatus(newObj);
            serviceDelegate.prefHelper.setPID(PID);
            serviceDelegate.prefHelper.setSku(skuJS.toString());
            serviceDelegate.prefHelper.setFinishRegister(true);
            serviceDelegate.prefHelper.setActivateCodeType(licenseOB.sku.key_type);

            // The plan ID is set only for auto-renew licenses: unit Y gives "4", M gives "3" and W
            // gives "8". Any other unit leaves the stored plan ID unchanged.
            if(licenseOB.is_auto_renew)
            {
                if(licenseOB.sku.license_unit.equals("Y"))
                {
                    serviceDelegate.prefHelper.setSubscriptionPlanID("4");
                }else if(licenseOB.sku.license_unit.equals("M"))
                {
                    serviceDelegate.prefHelper.setSubscriptionPlanID("3");
                }
                else if(licenseOB.sku.license_unit.equals("W"))
                {
                    serviceDelegate.prefHelper.setSubscriptionPlanID("8");
                }
            }

            // Both expiry reminders are re-armed for the newly claimed license.
            SharedFileControl.setNeedShowExpireSoon(true);
            SharedFileControl.setNeedShowExpired(true);

            if(GlobalConstraints.isJPBuild())
            {
                String device_name = serviceDelegate.prefHelper.transferDeviceName();

                // The email type depends on whether a transfer device name was stored: empty gives
                // take_seat_empty, otherwise take_seat_transfer.
                if(TextUtils.isEmpty(device_name))
                {
                    NetworkJobManager.getInstance(serviceDelegate.getApplicationContext()).SendEmailRequest(false, "take_seat_empty", device_name, licenseJS.toString());
                }
                else
                {
                    NetworkJobManager.getInstance(serviceDelegate.getApplicationContext()).SendEmailRequest(false, "take_seat_transfer", device_name, licenseJS.toString());
                }
            }

            if (GlobalConstraints.isSupportSSS()){
                Boolean hasSSSPopUp = SharedFileControl.hasSSSPopupOccurred();

                // Channel SKU JP-SSSP selects package SSS_P, JP-SSS selects SSS_S, and any other
                // SKU selects PWP.
                if (licenseOB.sku.channel_sku_id.equals("JP-SSSP")){
                    SharedFileControl.setSSSPopupOccurred(hasSSSPopUp);
                    SharedFileControl.setLicenseInUse(SharedFileControl.LICENSE_PACKAGE.SSS_P);
                }else if (licenseOB.sku.channel_sku_id.equals("JP-SSS")){
                    SharedFileControl.setSSSPopupOccurred(hasSSSPopUp);
                    SharedFileControl.setLicenseInUse(SharedFileControl.LICENSE_PACKAGE.SSS_S);
                }
                else {
                    SharedFileControl.setLicenseInUse(SharedFileControl.LICENSE_PACKAGE.PWP);
                }
            }

            // The transfer device name is cleared after use, so a later seat claim does not send
            // it again.
            serviceDelegate.prefHelper.setTransferDeviceName("");

            JobResult<NetworkJobManager.LicenseInformation> resultObject = new JobResult<NetworkJobManager.LicenseInformation>();
            resultObject.result = newObj;
            // The result is reported before the job is deleted; the method returns the status code
            // as text, such as "201".
            onSuccess(resultObject);
            serviceDelegate.jobStore.deleteJob(jobID);

        }
        return String.valueOf(responseCode);

    }


}
