package com.pelsavio.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.Log;

import okhttp3.MediaType;
import okhttp3.Request;

/**
 * Base of every queued job. NetworkCommunicationService builds a job from its stored arguments,
 * sets serviceDelegate and calls internalExcute. A job reports by broadcast: onSuccessIntentAction
 * with its JobResult, or onErrorIntentAction with the Integer errno, both with category = package
 * name and the job id.
 */
public abstract class NetworkBaseJob {
    public static final String TAG = ServiceConfig.makeLogTag(NetworkBaseJob.class);
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static PowerManager.WakeLock wakeLock = null;

    protected String jobID;
    protected String startJobIntentAction;
    protected String onSuccessIntentAction;
    protected String onErrorIntentAction;
    protected Boolean isRetryWhenPossible;
    protected Boolean isAllowRetry;
    protected Boolean cancelOnClose;
    /** Retries left to a recoverable error; 0 reports the error at once. */
    protected int maxRetry = 0;
    public NetworkCommunicationService serviceDelegate = null;

    public NetworkBaseJob(String startJobIntentAction, String onSuccessIntentAction, String onErrorIntentAction,
            Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String jobID) {
        this.startJobIntentAction = startJobIntentAction;
        this.onSuccessIntentAction = onSuccessIntentAction;
        this.onErrorIntentAction = onErrorIntentAction;
        this.isRetryWhenPossible = isRetryWhenPossible;
        this.isAllowRetry = isAllowRetry;
        this.cancelOnClose = cancelOnClose;
        this.jobID = jobID;
    }

    protected abstract void excute();

    /**
     * Runs the job unless it was cancelled (or is no longer stored). excute releases the wake lock
     * taken here.
     */
    public void internalExcute() {
        JobStore jobStore = serviceDelegate.jobStore;
        if (jobStore.isCancelJob(jobID)) {
            Log.d(TAG, "Job " + jobID + " is cancelled, drop it");
            jobStore.deleteJob(jobID);
            return;
        }
        jobStore.updateMemoryJobStatus(jobID, "status_run");
        jobStore.updateMemoryJob(jobID, this);
        lockJobWake(serviceDelegate);
        excute();
    }

    /** Reports the response body as the job's result and drops the stored job. */
    protected String succeedWithBody(int statusCode, String responseBody) {
        JobResult<String> result = new JobResult<String>();
        result.result = responseBody;
        onSuccess(result);
        serviceDelegate.jobStore.deleteJob(jobID);
        return String.valueOf(statusCode);
    }

    protected void onSuccess(JobResult result) {
        Log.d(TAG, "Job " + jobID + " succeeded: " + onSuccessIntentAction);
        sendResult(onSuccessIntentAction, result);
    }

    /**
     * Retries later while the job allows it and has retries left, else reports the error.
     */
    protected void handleRecoverableError(int errno) {
        JobStore jobStore = serviceDelegate.jobStore;
        if (isAllowRetry && jobStore.getRetryTimes(jobID) < maxRetry) {
            jobStore.addRetryTimes(jobID);
            jobStore.updateMemoryJobStatus(jobID, "status_waitretry");
            long delayMs = NetworkJobManager.getBackoffMs();
            Log.d(TAG, "Job " + jobID + " errno " + errno + ", retry in " + delayMs + " ms");
            scheduleJob(delayMs, (AlarmManager) serviceDelegate.getSystemService(Context.ALARM_SERVICE), serviceDelegate);
        } else {
            handleUnRecoverableError(errno);
        }
    }

    protected void handleUnRecoverableError(int errno) {
        Log.e(TAG, "Job " + jobID + " failed with errno " + errno);
        if (onErrorIntentAction != null) {
            sendError(onErrorIntentAction, errno);
        }
        serviceDelegate.jobStore.deleteJob(jobID);
    }

    protected void sendError(String action, int errno) {
        JobResult<Integer> result = new JobResult<Integer>();
        result.result = errno;
        sendResult(action, result);
    }

    protected void sendResult(String action, JobResult result) {
        Context context = serviceDelegate.getApplicationContext();
        Intent intent = new Intent(action);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(JobResult.EXTRA_JOB_RESULT, result);
        intent.putExtra(JobIdManager.EXTRA_JOB_ID, jobID);
        context.sendBroadcast(intent);
    }

    protected void logException(Request request, String jobID, Exception e) {
        Log.e(TAG, "Job " + jobID + " exception for " + (request != null ? request.url() : "request") + ": " + e, e);
    }

    private static synchronized void lockJobWake(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tmpwp:NetworkJob");
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire(10 * 60 * 1000L);
    }

    protected void unLockJobWake() {
        synchronized (NetworkBaseJob.class) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Wakes the service after delayMs to run the jobs that wait for a retry.
     */
    public static void scheduleJob(long delayMs, AlarmManager am, Context context) {
        final Context appContext = context.getApplicationContext();
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, "NetworkJobRetry",
                () -> NetworkCommunicationService.enqueueWork(appContext, new Intent(NetworkCommunicationService.ACTION_RETRY)),
                null);
    }
}
