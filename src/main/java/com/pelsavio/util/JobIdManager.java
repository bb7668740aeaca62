package com.pelsavio.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which network jobs each screen started, so that a screen handles only the job
 * broadcasts it asked for and ignores those of other screens that listen for the same actions.
 * The jobs put their id on the .succ/.erro broadcast under EXTRA_JOB_ID.
 *
 * Activities are registered from creation to destruction by the lifecycle callbacks that init
 * installs; other owners, such as fragments, call put and remove themselves.
 */
public class JobIdManager {
    private static final String TAG = LogInformation.makeLogTag(JobIdManager.class);

    /**
     * Extra of a job's result broadcast that holds the job id.
     */
    public static final String EXTRA_JOB_ID = "job_id";

    private static final Map<Object, Set<String>> sJobIds = new IdentityHashMap<>();

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                put(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static synchronized void put(Object owner) {
        if (!sJobIds.containsKey(owner)) {
            sJobIds.put(owner, new HashSet<>());
        }
    }

    public static synchronized void remove(Object owner) {
        sJobIds.remove(owner);
    }

    /**
     * An owner that was not put yet is registered here. A null job id (a job that was not
     * queued) is ignored.
     */
    public static synchronized void addJobId(Object owner, String jobId) {
        if (jobId == null) {
            return;
        }
        put(owner);
        sJobIds.get(owner).add(jobId);
        Log.d(TAG, "addJobId " + jobId + " for " + owner.getClass().getSimpleName());
    }

    /**
     * True when the broadcast carries the id of a job this owner added.
     */
    public static synchronized boolean isResponseFrom(Object owner, Intent intent) {
        Set<String> jobIds = sJobIds.get(owner);
        String jobId = intent.getStringExtra(EXTRA_JOB_ID);
        return jobIds != null && jobId != null && jobIds.contains(jobId);
    }
}
