/*
 * Looks up an account by e-mail with a signed Omega GET. It builds the query from the argument
 * JSON, passes the body of a 200 on as the result, and throws any other status, such as 404 for no
 * account, as the errno.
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
 * Looks up an account by e-mail: arguments {"email"}. 200 = the account exists (its JSON is the
 * result); 404 = no such account, reported as errno 404.
 */
public class QueryAccountInfoByEmail extends HTTPOmegaGetJob {
    public static final String TAG = ServiceConfig.makeLogTag(QueryAccountInfoByEmail.class);

    public QueryAccountInfoByEmail(Boolean isSync, String argJson, String jobID) throws JSONException {
        super(isSync, !isSync, true, "com.pelsavio.start.QueryAccountInfoByEmail", "com.pelsavio.QueryAccountInfoByEmail.succ",
                "com.pelsavio.QueryAccountInfoByEmail.erro", jobID);
        // The e-mail is URL-encoded, so characters such as "+" and "@" reach the server as they
        // are. A missing key gives an empty value.
        String endpoint = "account.accounts?email=" + Uri.encode(new JSONObject(argJson).optString("email"));
        setRequest(ServiceConfig.HTTP_OMEGA_URL + endpoint);
        // The signature covers this endpoint string without the host, so changing the query after
        // signing would make it invalid.
        OmegaManagerRequest.signRequest(requestBuilder, Global.get(AppKeys.KeyAppContext), endpoint);
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "statusCode is " + statusCode);
        // For example, a 404 becomes ServiceErrorException(404), the errno the overview of the
        // class names for an unknown account.
        if (statusCode != 200) {
            throw new ServiceErrorException(statusCode);
        }
        return succeedWithBody(statusCode, responseBody);
    }
}
