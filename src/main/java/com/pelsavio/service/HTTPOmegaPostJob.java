/*
 * Runs one signed request. excute sets the body from genRequestString, sends it through
 * HttpOmegaJobExcuter4Android5, reads the reply as UTF-8 text and hands the status and body to
 * processResponseBody. Each failure is mapped to an error code and routed as recoverable or
 * unrecoverable, and the finally block calls unLockJobWake whatever the outcome.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * A signed Omega request with a JSON body, built Apache-style: genRequestString sets the headers
 * on request and returns the body; HttpOmegaJobExcuter4Android5 sends it.
 */
public abstract class HTTPOmegaPostJob extends NetworkBaseJob {
    public static final String TAG = ServiceConfig.makeLogTag(HTTPOmegaPostJob.class);
    protected HttpEntityEnclosingRequestBase request;
    /**
     * Codes in this set are handled as recoverable; a subclass may replace the set in its
     * constructor, as the in-app licence job does.
     */
    protected Set<Integer> recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;

    public HTTPOmegaPostJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String startJobIntentAction,
            String onSuccessIntentAction, String onErrorIntentAction, String url, String jobID) {
        super(startJobIntentAction, onSuccessIntentAction, onErrorIntentAction, isRetryWhenPossible, isAllowRetry, cancelOnClose, jobID);
        Log.d(TAG, "Job " + jobID + " URL is " + url);
        // newRequest is called from this constructor, before subclass fields are assigned, so
        // overrides must rely on url alone.
        request = newRequest(url);
    }

    protected HttpEntityEnclosingRequestBase newRequest(String url) {
        return new HttpPost(url);
    }

    protected abstract String genRequestString() throws JSONException, ServiceErrorException;

    protected abstract String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException;

    @Override
    protected void excute() {
        Log.d(TAG, "Begin excute job for " + jobID);
        try {
            // genRequestString also signs and sets headers, so it must run before the send; if it
            // throws, nothing is sent.
            request.setEntity(new StringEntity(genRequestString(), "UTF-8"));
            HttpResponse response = HttpOmegaJobExcuter4Android5.internalExecute(request, jobID);
            String respStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            processResponseBody(response.getStatusLine().getStatusCode(), respStr);
            // The backoff resets only when processResponseBody returns without throwing.
            NetworkJobManager.resetBackoffMs();
        } catch (final ResponseDecodingException e) {
            Log.e(TAG, "parameter decoding error for " + jobID);
            // Decoding errors and I/O errors share code 1009; UnknownHostException is an
            // IOException, so it must be caught before IOException to get its own code 1001.
            handleRecoverableError(1009);
        } catch (final UnknownHostException e) {
            handleRecoverableError(1001);
        } catch (final IOException e) {
            Log.e(TAG, "I/O error for " + jobID + ": " + e);
            handleRecoverableError(1009);
        } catch (final ServiceErrorException e) {
            // A service error is recoverable only when its code is in recoverableErrorSet; any
            // other code ends the job as unrecoverable.
            if (recoverableErrorSet.contains(e.errno())) {
                handleRecoverableError(e.errno());
            } else {
                handleUnRecoverableError(e.errno());
            }
        } catch (final Exception e) {
            // Any other exception, including a JSONException from building or parsing, is
            // unrecoverable with code 1008.
            logException(null, jobID, e);
            handleUnRecoverableError(1008);
        } finally {
            Log.d(TAG, "Job finally for " + jobID);
            // Runs after success and after every caught failure, so unLockJobWake is called
            // whatever the outcome.
            unLockJobWake();
        }
    }
}
