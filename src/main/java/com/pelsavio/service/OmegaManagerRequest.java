package com.pelsavio.service;

import android.content.Context;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;

import org.apache.http.HttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets an Omega access token (api_auth.access_token) and then runs the Omega job named by its
 * arguments {isUI, "com.pelsavio.start.X", [parameter], jobID} under the same job id. A token that
 * cannot be had is reported on OmegaManagerRequest.erro and on the named job's .erro.
 */
public class OmegaManagerRequest extends HTTPOmegaPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(OmegaManagerRequest.class);
    protected final Object[] arguments;
    protected final String innerAction;
    protected String innerErrorAction;

    public OmegaManagerRequest(Object[] arguments) {
        this(arguments, "com.pelsavio.start.OmegaManagerRequest", "com.pelsavio.OmegaManagerRequest.succ",
                "com.pelsavio.OmegaManagerRequest.erro");
    }

    protected OmegaManagerRequest(Object[] arguments, String startAction, String successAction, String errorAction) {
        super((Boolean) arguments[0], !(Boolean) arguments[0], true, startAction, successAction, errorAction,
                ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token", (String) arguments[arguments.length - 1]);
        this.arguments = arguments;
        this.innerAction = (String) arguments[1];
        this.innerErrorAction = innerAction.replace("com.pelsavio.start.", "com.pelsavio.") + ".erro";
        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
    }

    /** The omega-request-id of a request: time stamp, "-", device GUID. */
    static String newRequestID(Context context) {
        return new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date()) + "-" + GUIDGenerate.guidGenerate(context);
    }

    /**
     * The authorization header of an Omega request: the HMAC, keyed by the token secret and the
     * request id, of URL_OMEGA_PATH + endpoint (with query) + body + OMEGA_SERVER.
     */
    static String authorization(String requestID, String endpointAndBody) {
        return "omega_auth2 " + ServiceUtil.access_token + Utils.calculateRFC2104HMAC(ServiceUtil.token_secret_key + requestID,
                ServiceConfig.URL_OMEGA_PATH + endpointAndBody + ServiceConfig.OMEGA_SERVER);
    }

    /** Sets the Omega headers (type, request id, authorization) on an Apache-style request. */
    static void signRequest(HttpMessage request, Context context, String endpointAndBody) {
        String requestID = newRequestID(context);
        request.setHeader("Content-Type", "application/json;charset=utf-8");
        request.setHeader("omega-request-id", requestID);
        request.setHeader("authorization", authorization(requestID, endpointAndBody));
    }

    /** Sets the Omega headers (type, request id, authorization) on an OkHttp request. */
    static void signRequest(Request.Builder requestBuilder, Context context, String endpointAndBody) {
        String requestID = newRequestID(context);
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        requestBuilder.addHeader("omega-request-id", requestID);
        requestBuilder.addHeader("authorization", authorization(requestID, endpointAndBody));
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("app_key", serviceDelegate.getString(R.string.api_update_omega_app_key));
        postParams.put("app_secret", serviceDelegate.getString(R.string.api_update_omega_app_secret));
        request.setHeader("Content-Type", "application/json;charset=utf-8");
        request.setHeader("omega-request-id", newRequestID(serviceDelegate));
        return new JSONObject(postParams).toString();
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        Log.d(TAG, "access token statusCode is " + statusCode);
        if (statusCode != 200 && statusCode != 201) {
            throw new ServiceErrorException(statusCode);
        }
        JSONObject json = new JSONObject(responseBody);
        ServiceUtil.access_token = json.getString("access_token");
        ServiceUtil.token_secret_key = json.getString("token_secret_key");

        // The named job takes the same arguments without the action.
        Object[] innerArgs = new Object[arguments.length - 1];
        innerArgs[0] = arguments[0];
        System.arraycopy(arguments, 2, innerArgs, 1, arguments.length - 2);
        NetworkBaseJob job = NetworkCommunicationService.createJob(innerAction, innerArgs);
        if (job == null) {
            Log.e(TAG, "unknown job " + innerAction);
            throw new ServiceErrorException(1008);
        }
        routeInnerJob(job);
        job.serviceDelegate = serviceDelegate;
        job.internalExcute();
        return String.valueOf(statusCode);
    }

    /** The named job reports on its own actions. */
    protected void routeInnerJob(NetworkBaseJob job) {
    }

    @Override
    protected void handleUnRecoverableError(int errno) {
        if (innerErrorAction != null) {
            sendError(innerErrorAction, errno);
        }
        super.handleUnRecoverableError(errno);
    }
}
