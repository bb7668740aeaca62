/*
 * Builds a signed GET request for the omega SKU listing and turns the JSON reply into skuObject
 * entries. The constructor chooses the URL and the matching signing path per build, since the JP
 * build uses another app id, adds channel_id=G and drops the license id. It adds a request-id
 * header of timestamp plus GUID and an authorization header holding an HMAC over the signing path,
 * keyed with the token secret plus that request id. processResponseBody accepts 200 or 201, hands
 * the parsed array to onSuccess and deletes the job; any other status throws
 * ServiceErrorException.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllSKUsRequest extends HTTPOmegaGetJob {
    public static final String TAG = ServiceConfig.makeLogTag(GetAllSKUsRequest.class);

    public GetAllSKUsRequest(Boolean isPerform, String postUri) {
        super(isPerform, !isPerform, true,
                "com.pelsavio.start.GetAllSKUsRequest", "com.pelsavio.GetAllSKUsRequest.succ",
                "com.pelsavio.GetAllSKUsRequest.erro", "", postUri);
        String packageID = "com.pelsavio.wifiprotection.us";
        NetworkJobManager sDbManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
        // The license id goes only into the non-JP URL and signing path.
        NetworkJobManager.LicenseInformation license = sDbManager.getLicenseStatus();

        // Default URL; the JP branch below replaces both packageID and url.
        String url = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".skus?is_selling=true&app_id=" + packageID +"&license_id="+ license.licenseID;
        if(GlobalConstraints.isJPBuild()) {
            packageID = "com.pelsavio.wifiprotection";
            url = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".skus?channel_id=G&is_selling=true&app_id=" + packageID;
        }
        Log.e(TAG, "GetAllSKUsRequest");
        Log.e(TAG, url);
        this.setRequest(url);

        // "ssss" pads seconds to four digits, so 12:34:05 yields the time part "12340005".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US);
        String formattedDate = formatter.format(new Date());
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        // The same request id goes in its header and into the HMAC key, so the server can
        // recompute the signature.
        formattedDate += "-" + GUIDGenerate.guidGenerate(Global.get(AppKeys.KeyAppContext));
        requestBuilder.addHeader("omega-request-id", formattedDate);
        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        String signURL;
        // Mirrors the request URL's query under URL_OMEGA_PATH with OMEGA_SERVER appended; it must
        // change in step with url, or the signature will not match.
        signURL = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".skus?is_selling=true&app_id=" + packageID +"&license_id="+license.licenseID+ServiceConfig.OMEGA_SERVER;
        if(GlobalConstraints.isJPBuild()) {
            signURL = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".skus?channel_id=G&is_selling=true&app_id=" + packageID +ServiceConfig.OMEGA_SERVER;
        }
        String rfc2104_832message = Utils.calculateRFC2104HMAC(token_secret_key + formattedDate, signURL );
        // Access token and HMAC are joined with no separator after the "omega_auth2 " scheme word.
        String authString = "omega_auth2 " + access_token + rfc2104_832message;

        requestBuilder.addHeader("authorization", authString);
    }

    @Override
    protected String processResponseBody(int status, String responseBody)
            throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + status);
        if(status != 201 && status != 200) {
            Log.e(TAG, "error! " + status);
            throw new ServiceErrorException(status);
        } else {
            // The body must be a JSON array; any other shape makes JSONArray throw JSONException.
            JSONArray skusJson = new JSONArray(responseBody);
            // Sized to the element count, and each JSON object becomes one skuObject at the same
            // index.
            NetworkJobManager.skuObject[] skuList = new NetworkJobManager.skuObject[skusJson.length()];
            for(int i=0;i < skusJson.length(); i++) {
                JSONObject o = skusJson.getJSONObject(i);
                skuList[i] = new NetworkJobManager.skuObject(o);
            }
            JobResult result = new JobResult<>();
            result.result = skuList;
            onSuccess(result);
            // The job is removed only after success; an error status throws before this line and
            // leaves it in the store.
            serviceDelegate.jobStore.deleteJob(this.jobID);
        }
        // Returns the HTTP status as text, e.g. "200".
        return String.valueOf(status);
    }
}
