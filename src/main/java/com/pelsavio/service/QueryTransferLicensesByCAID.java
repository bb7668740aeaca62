/*
 * Fetches the licences an account could transfer to this device with a signed Omega GET. It reads
 * the 200 reply as a licence array, stores four flags in preferences and broadcasts the raw body.
 * Any other status is thrown as the errno.
 */
package com.pelsavio.service;

import android.net.Uri;

import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the licences of an account that this device may take a seat on: arguments
 * {"consumer_account_id"}. The answer is a JSON array of licences (NetworkJobManager.LicenseObject),
 * passed on as text; the transfer flags are stored from it.
 */
public class QueryTransferLicensesByCAID extends HTTPOmegaGetJob {
    public static final String TAG = ServiceConfig.makeLogTag(QueryTransferLicensesByCAID.class);

    public QueryTransferLicensesByCAID(Boolean isSync, String argJson, String jobID) throws JSONException {
        super(isSync, !isSync, true, "com.pelsavio.start.QueryTransferLicensesByCAID", "com.pelsavio.QueryTransferLicensesByCAID.succ",
                "com.pelsavio.QueryTransferLicensesByCAID.erro", jobID);
        String endpoint = ServiceConfig.OMEGA_URL_BUILD + ".licenses?consumer_account_id="
                + Uri.encode(new JSONObject(argJson).optString("consumer_account_id"));
        setRequest(ServiceConfig.HTTP_OMEGA_URL + endpoint);
        OmegaManagerRequest.signRequest(requestBuilder, Global.get(AppKeys.KeyAppContext), endpoint);
        // Unlike the two account queries, this job takes the Omega recoverable-error set, so
        // listed errors may be retried.
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        if (statusCode != 200) {
            throw new ServiceErrorException(statusCode);
        }
        // The body must be a JSON array. An object or other text throws JSONException before any
        // flag is written.
        JSONArray licenses = new JSONArray(responseBody);
        boolean haveAvailableSeat = false;
        for (int i = 0; i < licenses.length(); i++) {
            NetworkJobManager.LicenseObject license = new NetworkJobManager.LicenseObject(licenses.getJSONObject(i));
            // A licence with no used_seats array counts as having zero seats used.
            int usedSeats = license.used_seats == null ? 0 : license.used_seats.length();
            // For example, max_seats 3 with two used seats is a free seat. A licence without an
            // sku never counts.
            if (license.sku != null && usedSeats < license.sku.max_seats) {
                haveAvailableSeat = true;
            }
        }
        PreferenceHelper prefs = serviceDelegate.prefHelper;
        prefs.setTransferLicenseCount(licenses.length());
        // Any licence at all makes the account transferable, even one whose seats are all taken.
        prefs.setIsTranserable(licenses.length() > 0);
        prefs.setHaveAvalibleSeat(haveAvailableSeat);
        // One licence with a free seat is taken without asking.
        prefs.setIsAutoFindSeat(licenses.length() == 1 && haveAvailableSeat);

        // The flags are written before the success broadcast, and the result is the unparsed array
        // text.
        return succeedWithBody(statusCode, responseBody);
    }
}
