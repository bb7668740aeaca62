/*
 * Runs OkHttp calls for the jobs on one shared client, either blocking with a logged status or
 * queued with a callback. An SSL handshake or peer-verification failure is logged, raised as an
 * SSL-bump error event and turned into a ServiceErrorException with errno 1012. Any other
 * IOException reaches the caller unchanged.
 */
package com.pelsavio.service;

import android.os.Bundle;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs OkHttp requests for the jobs, with the same SSL errno (1012) and SSL-bump event as
 * HttpOmegaJobExcuter4Android5 uses for the Apache-style requests.
 */
public class HttpJobExcuter {
    public static final String TAG = ServiceConfig.makeLogTag(HttpJobExcuter.class);

    /**
     * A single client is shared by every call here, so connections and threads are pooled. Both
     * connecting and reading give up after 45 seconds with an IOException.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();

    public static Response internalExecute(Request request, String jobID) throws IOException, ServiceErrorException {
        return internalExecute(sClient, request, jobID);
    }

    /**
     * The caller closes the response.
     */
    public static Response internalExecute(OkHttpClient client, Request request, String jobID) throws IOException, ServiceErrorException {
        // Only the two SSL exception types are caught. Timeouts and other network failures
        // propagate, and the open response is returned for the caller to read and close.
        try {
            Response response = client.newCall(request).execute();
            Log.d(TAG, "http job response status code: " + response.code() + " # " + request.url() + " # jobID " + jobID);
            return response;
        } catch (SSLHandshakeException | SSLPeerUnverifiedException sslError) {
            Log.e(TAG, "SSL error for " + request.url() + ": " + sslError);
            Bundle bundle = new Bundle();
            bundle.putString("type", "SSLBumpType");
            EventHelper.getInstanse().sendEvent("EV_ERROR_Type", bundle);
            // The event is sent before the throw, so listeners learn of the SSL failure even if
            // the job's own error handling drops the errno.
            throw new ServiceErrorException(1012);
        }
    }

    /**
     * Returns at once. OkHttp calls the callback on its own thread, and that callback owns and
     * must close the response.
     */
    public static void enqueueRequest(Request request, Callback callback) {
        sClient.newCall(request).enqueue(callback);
    }
}
