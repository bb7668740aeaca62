/*
 * Runs one HTTP request per job through OkHttp, a GET unless a subclass overrides buildRequest. It
 * passes the response status and body text to the subclass's processResponseBody and turns each
 * failure into a numeric error code. The flow is: a constructor sets the error policy, setRequest
 * prepares a request builder, and excute builds and sends the request, hands off the result, and
 * sorts exceptions into recoverable or unrecoverable handling. The job's wake lock is released in
 * every case.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public abstract class HTTPOmegaGetJob extends NetworkBaseJob {
    public static final String TAG = ServiceConfig.makeLogTag(HTTPOmegaGetJob.class);
    protected Request.Builder requestBuilder;
    protected Request request = null;
    protected String jobURL = null;

    /**
     * Holds the ServiceErrorException codes that go to handleRecoverableError. Any other code goes
     * to handleUnRecoverableError. The constructor sets it to the service default.
     */
    protected Set<Integer> recoverableErrorSet = null;

    public Request getRequest() {
        return request;
    }

    public HTTPOmegaGetJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String jobID, String startJobIntentAction,
            String jobType, String errorRespondAction) {
        super(jobID, startJobIntentAction, jobType, isRetryWhenPossible, isAllowRetry, cancelOnClose, errorRespondAction);
        recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
    }

    public HTTPOmegaGetJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String jobID, String startJobIntentAction,
            String jobType, String urlStr, String errorRespondAction) {
        this(isRetryWhenPossible, isAllowRetry, cancelOnClose, jobID, startJobIntentAction, jobType, errorRespondAction);
        // Only the builder is prepared here. The Request itself is built later, inside excute.
        setRequest(urlStr);
    }

    protected abstract String processResponseBody(int statusCode, String respStr) throws JSONException, ResponseDecodingException, ServiceErrorException,
            IOException;

    protected void setRequest(String urlStr) {
        // A null or empty URL leaves both jobURL and requestBuilder unchanged.
        if (!TextUtils.isEmpty(urlStr)) {
            jobURL = urlStr;
            Log.d(TAG, "Job " + jobID + " URL is " + urlStr);
            requestBuilder = new Request.Builder().url(urlStr);
        }
    }

    protected void setRequest(String urlStr, Map<String, String> headerMap) {
        setRequest(urlStr);
        // The headers are added to the builder made by the setRequest call just above.
        if (headerMap.size() > 0) {
            for (String key : headerMap.keySet()) {
                requestBuilder.addHeader(key, headerMap.get(key));
            }
        }
    }

    /**
     * The request excute sends; a job that sends a body overrides it.
     */
    protected Request buildRequest() throws JSONException, ServiceErrorException {
        return requestBuilder.get().build();
    }

    @Override
    protected void excute() {
        Log.d(TAG, "Begin excute job for " + jobID);
        // Assigning the field inside the resource clause keeps the sent request available to the
        // generic catch for logging. Try-with-resources closes the response on every path.
        try (Response response = HttpJobExcuter.internalExecute(request = buildRequest(), jobID)) {
            ResponseBody body = response.body();
            if (body == null) {
                Log.e(TAG, "http resonse entity is null in " + jobID);
                throw new ServiceErrorException(1009);
            }
            final String respStr = body.string();
            final int statusCode = response.code();

            Log.d(TAG, "After excute job for " + jobID);

            processResponseBody(statusCode, respStr);
            // The backoff reset and the execute-time mark happen only when processResponseBody
            // returns without throwing.
            NetworkJobManager.resetBackoffMs();
            ServiceUtil.markRequestExecuteTimes(this.serviceDelegate.getApplicationContext(), startJobIntentAction);
        } catch (final ResponseDecodingException e) {
            e.printStackTrace();
            Log.e(TAG, "parameter decoding error for " + jobID);
            handleRecoverableError(1009);
        } catch (final UnknownHostException e) {
            e.printStackTrace();
            handleRecoverableError(1001);
        } catch (final SocketException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (final SocketTimeoutException e) {
            e.printStackTrace();
            // Unlike the other network failures, a timeout still records the execute time.
            ServiceUtil.markRequestExecuteTimes(this.serviceDelegate.getApplicationContext(), startJobIntentAction);
            handleRecoverableError(1009);
        } catch (final IOException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (final ServiceErrorException e) {
            e.printStackTrace();
            final int errno = e.errno();
            // A code of 1100 or more records the execute time. The null-body code 1009 does not.
            if (errno > 1099) {
                ServiceUtil.markRequestExecuteTimes(this.serviceDelegate.getApplicationContext(), startJobIntentAction);
            }
            // Tellus jobs rejected as unauthorized wait for a fresh session
            if (!TextUtils.isEmpty(startJobIntentAction) && startJobIntentAction.startsWith("com.pelsavio.mup.tellus")
                    && (e.statusCode() == 401 || e.statusCode() == 403)) {
                if (isRetryWhenPossible) {
                    //noinspection ConstantConditions
                    this.serviceDelegate.jobStore.updateMemoryJobStatus(jobID, "status_waitcookie");
                } else {
                    handleRecoverableError(errno);
                }
                NetworkJobManager.getInstance(this.serviceDelegate).startGetTellusSession(false);
                return;
            }

            if (recoverableErrorSet.contains(errno)) {
                handleRecoverableError(errno);
            } else {
                handleUnRecoverableError(errno);
            }
        } catch (final Exception e) {
            // Any other exception becomes code 1008. This includes a JSONException from
            // buildRequest or processResponseBody.
            logException(request, jobID, e);
            handleUnRecoverableError(1008);
        } finally {
            Log.d(TAG, "Job finally for " + jobID);
            // This runs after the early return in the session branch as well.
            unLockJobWake();
        }
    }
}
