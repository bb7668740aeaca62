/*
 * Reads an account's profile with a signed Omega GET. The constructor parses the argument JSON,
 * builds the endpoint and signs it. A 200 reply's body becomes the success result, and any other
 * status is raised as that errno.
 */
package com.pelsavio.service;

import android.net.Uri;

import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the profile of an account: arguments {"consumer_account_id", "access_token"} (the
 * sign-in access token goes in header "oidc-access-token"). The account JSON is the result.
 */
public class QueryAccountInfoByConsumerAccountID extends HTTPOmegaGetJob {
    public static final String TAG = ServiceConfig.makeLogTag(QueryAccountInfoByConsumerAccountID.class);

    public QueryAccountInfoByConsumerAccountID(Boolean isSync, String argJson, String jobID) throws JSONException {
        // A UI (sync) call is not retried, while a background call may be.
        super(isSync, !isSync, true, "com.pelsavio.start.QueryAccountInfoByConsumerAccountID",
                "com.pelsavio.QueryAccountInfoByConsumerAccountID.succ", "com.pelsavio.QueryAccountInfoByConsumerAccountID.erro", jobID);
        JSONObject args = new JSONObject(argJson);
        // The id is URL-encoded into the query. A missing key just gives an empty value and does
        // not throw.
        String endpoint = "account.accounts?consumer_account_id=" + Uri.encode(args.optString("consumer_account_id"));
        setRequest(ServiceConfig.HTTP_OMEGA_URL + endpoint);
        // The signature covers exactly this endpoint string, query included and with no body, so
        // it must match the path the request is sent to.
        OmegaManagerRequest.signRequest(requestBuilder, Global.get(AppKeys.KeyAppContext), endpoint);
        // This header is added after signing, so the sign-in token is not part of the signature.
        requestBuilder.addHeader("oidc-access-token", args.optString("access_token"));
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        // Only 200 counts as success; even 201 or 204 is thrown, with the status code as errno.
        if (statusCode != 200) {
            throw new ServiceErrorException(statusCode);
        }
        return succeedWithBody(statusCode, responseBody);
    }
}
