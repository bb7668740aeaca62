/*
 * A single enum instance, registered as lifecycle callbacks, keeps a list ordered by each
 * activity's latest creation or resume. moveToTop removes and then appends, so each activity
 * appears at most once. Destruction drops the activity, and getTopActivity walks from the tail.
 */
package com.pelsavio.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

/**
 * Keeps the app's living activities in start order, so helpers such as ToastUtils can reach the
 * one on top.
 */
public enum UtilsActivityLifecycleImpl implements Application.ActivityLifecycleCallbacks {
    INSTANCE;

    private final LinkedList<Activity> mActivities = new LinkedList<>();

    /**
     * Without this call the list stays empty, and getTopActivity always returns null.
     */
    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * The most recently created or resumed activity that is still alive, or null.
     */
    public synchronized Activity getTopActivity() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity activity = mActivities.get(i);
            // Finishing activities can still be in the list, so they are skipped; with [A, B] and
            // B finishing, A is returned.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    private synchronized void moveToTop(Activity activity) {
        mActivities.remove(activity);
        mActivities.addLast(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Adding on creation makes an activity findable before its first resume.
        moveToTop(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        moveToTop(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
}
