/*
 * Runs network jobs on the JobIntentService worker thread, one intent at a time. onCreate opens
 * the job store and restores jobs left from an earlier process as waiting for a retry. A start
 * intent names the job type in its action and carries its JobArguments. ACTION_RETRY reruns every
 * job in status_waitretry. runJob builds the job through createJob, makes the service its
 * serviceDelegate and calls internalExcute. A job with no class, or one that throws while being
 * built or run, is deleted from the store.
 */
package com.pelsavio.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelsavio.service.NetworkJobManager.JobArguments;
import com.pelsavio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the queued jobs one after another. Each work intent carries a start action
 * "com.pelsavio.start.X" and the JobArguments in extra "job_run" ({isUI, parameters..., jobID});
 * ACTION_RETRY runs again the stored jobs that wait for a retry. The service is the jobs'
 * serviceDelegate.
 */
public class NetworkCommunicationService extends JobIntentService {
    public static final String TAG = ServiceConfig.makeLogTag(NetworkCommunicationService.class);
    static final String ACTION_RETRY = "com.pelsavio.start.RetryJobs";
    private static final String START = "com.pelsavio.start.";
    /**
     * JobIntentService needs one fixed job id for all work enqueued to the same service class.
     */
    private static final int JOB_ID = 0x6e63;

    public PreferenceHelper prefHelper;
    public JobStore jobStore;

    /**
     * Both start requests and the retry alarm come through here, so they share one queue and run
     * strictly one after another.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NetworkCommunicationService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Strings, preferences and the job store are set up before any onHandleWork, because jobs
        // read prefHelper and jobStore through serviceDelegate.
        ServiceConfig.initString(this);
        prefHelper = PreferenceHelper.getInstance(this);
        jobStore = JobStore.getInstance(this);
        // The store has to be open before the restore below reads it.
        jobStore.sureOpen(this);
        // Jobs stored by an earlier process come back as waiting for a retry.
        jobStore.retore2MemoryJob((AlarmManager) getSystemService(Context.ALARM_SERVICE), this);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onHandleWork " + action);
        if (ACTION_RETRY.equals(action)) {
            // Each waiting job runs again with its stored type and arguments, and internalExcute
            // drops any that were cancelled in the meantime.
            for (JobStore.JobContext context : jobStore.getAllMemoryJobForStatus("status_waitretry")) {
                runJob(context.jobType, context.arguments);
            }
            return;
        }
        runJob(action, (JobArguments) intent.getSerializableExtra("job_run"));
    }

    private void runJob(String action, JobArguments jobArguments) {
        // A missing action or argument array means there is nothing to build, so the intent is
        // only logged and no job is deleted.
        if (action == null || jobArguments == null || jobArguments.arguments == null) {
            Log.e(TAG, "No job arguments for " + action);
            return;
        }
        Object[] args = jobArguments.arguments;
        // By convention the job id is always the last argument, whatever the job type.
        String jobID = (String) args[args.length - 1];
        try {
            NetworkBaseJob job = createJob(action, args);
            if (job == null) {
                Log.e(TAG, "No job class for " + action);
                // The stored job is deleted so that a retry pass does not pick up an action no
                // class handles.
                jobStore.deleteJob(jobID);
                return;
            }
            job.serviceDelegate = this;
            job.internalExcute();
        } catch (Exception e) {
            Log.e(TAG, "Job " + jobID + " of " + action + " failed to run", e);
            jobStore.deleteJob(jobID);
        }
    }

    /**
     * The job of a start action, from its arguments {Boolean isUI, parameters..., String jobID}.
     * The Omega jobs get one JSON parameter; null for an unknown action.
     */
    static NetworkBaseJob createJob(String action, Object[] a) throws JSONException {
        Boolean isUI = (Boolean) a[0];
        String jobID = (String) a[a.length - 1];
        // p1 is set only when there is a parameter between isUI and the job id. For example {true,
        // "{...}", "id7"} gives p1 = "{...}", while {true, "id7"} gives null.
        String p1 = a.length > 2 && a[1] instanceof String ? (String) a[1] : null;
        // Stripping the prefix lets both "com.pelsavio.start.GetAllSKUsRequest" and a bare
        // "GetAllSKUsRequest" reach the same case.
        switch (action.startsWith(START) ? action.substring(START.length()) : action) {
            case "OmegaManagerRequest":
                // The manager gets the whole array, because it runs a second job from it after
                // fetching a token.
                return new OmegaManagerRequest(a);
            case "GenerateAccessTokenRequest":
                return new GenerateAccessTokenRequest(a);
            case "GetAuthKeyForDeviceTrialRequest":
                return new GetAuthKeyForDeviceTrialRequest(a);
            case "RegisterDestinationIDRequest":
                return new RegisterDestinationIDRequest(isUI, p1, jobID);
            case "GetClientAuthenticationRequest":
                // Jobs with two or three parameters read them from a[2] and a[3] by position, so
                // the argument order must match.
                return new GetClientAuthenticationRequest(isUI, p1, (String) a[2], jobID);
            case "GetPopupByDeviceV2Request":
                return new GetPopupByDeviceV2Request(isUI, p1, jobID);
            case "PostWiFiInformationRequest":
                return new PostWiFiInformationRequest(isUI, jobID);
            case "CreateCredentialWithoutTokenRequest":
                return new CreateCredentialWithoutTokenRequest(isUI, p1, (String) a[2], jobID);
            case "CreateCredentialWithTokenRequest":
                return new CreateCredentialWithTokenRequest(isUI, p1, (String) a[2], (String) a[3], jobID);
            case "RegisterSeatRequest":
                return new RegisterSeatRequest(isUI, jobID);
            case "SyncAppDeviceInfoRequest":
                return new SyncAppDeviceInfoRequest(isUI, jobID);
            case "GetAllSKUsRequest":
                return new GetAllSKUsRequest(isUI, jobID);
            case "SignInTrialLicenseRequest":
                // p1 holds JSON, and only consumer_account_id is taken from it. With optString a
                // missing key does not throw here.
                return new SignInTrialLicenseRequest(isUI, new JSONObject(p1).optString("consumer_account_id"), jobID);
            case "UseFullLicenseOnSeatRequest":
                return new UseFullLicenseOnSeatRequest(isUI, new JSONObject(p1).optString("license_id"), jobID);
            case "SignOutFromSeatByDeviceIDRequest":
                return new SignOutFromSeatByDeviceIDRequest(isUI, p1, jobID);
            case "QueryTransferLicensesByCAID":
                return new QueryTransferLicensesByCAID(isUI, p1, jobID);
            case "QueryAccountInfoByEmail":
                return new QueryAccountInfoByEmail(isUI, p1, jobID);
            case "GetCredentialByClienToken":
                return new GetCredentialByClienToken(isUI, p1, jobID);
            case "QueryCredentialFromMainUI":
                // The same credential query, reported on the main screen's own actions.
                NetworkBaseJob query = new GetCredentialByClienToken(isUI, p1, jobID);
                // Only the broadcast actions are replaced after construction. The start action and
                // job id stay those of GetCredentialByClienToken.
                query.onSuccessIntentAction = "com.pelsavio.QueryCredentialFromMainUI.succ";
                query.onErrorIntentAction = "com.pelsavio.QueryCredentialFromMainUI.erro";
                return query;
            case "QueryAccountInfoByConsumerAccountID":
                return new QueryAccountInfoByConsumerAccountID(isUI, p1, jobID);
            case "CreateAccountRequest":
                return new CreateAccountRequest(isUI, p1, jobID);
            case "SignOutQueryByEmailAndPwdRequest":
                return new SignOutQueryByEmailAndPwdRequest(isUI, p1, jobID);
            case "SendEmailRequest":
                return new SendEmailRequest(isUI, p1, jobID);
            case "CreateLicenseByInAppSubscription":
                return new CreateLicenseByInAppSubscription(isUI, p1, jobID);
            default:
                return null;
        }
    }
}
