package com.pelsavio.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Host part, not app code: Robolectric's JobScheduler keeps enqueued work without running it.
 * As Android's scheduler would, this hands each work item to the JobIntentService it names
 * (created for it and destroyed after), so the app's queued network jobs really run. The work runs
 * after the caller's current main-thread task, as it would run later on Android, so a receiver that
 * the caller registers after enqueueing still gets the result.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowRunningJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        new Handler(Looper.getMainLooper()).post(() -> run(job, work));
        return result;
    }

    private static void run(JobInfo job, JobWorkItem work) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            // onCreate/onDestroy directly: the controller's create()/destroy() would idle the main
            // looper in the middle of the work.
            ServiceController<? extends Service> controller = Robolectric.buildService(type);
            controller.get().onCreate();
            Method onHandleWork = null;
            for (Class<?> c = type; onHandleWork == null && c != null; c = c.getSuperclass()) {
                try {
                    onHandleWork = c.getDeclaredMethod("onHandleWork", Intent.class);
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(controller.get(), work.getIntent());
            controller.get().onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
