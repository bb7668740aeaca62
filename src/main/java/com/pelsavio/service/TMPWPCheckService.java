/*
 * Runs as a foreground service whose only work is to keep a BillingReceiver registered for three
 * billing actions while the service is alive. onCreate posts the ongoing notification and
 * registers the receiver; onDestroy clears the running flag and unregisters the receiver.
 * START_STICKY asks the system to recreate the service after it is killed. isServiceRunning
 * reports whether an instance in this process is between onCreate and onDestroy.
 */
package com.pelsavio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.pelsavio.billing.BillingReceiver;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.NotificationApiHelper;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

/**
 * Foreground service that takes the billing broadcasts (licence created from a purchase, seat
 * taken, purchase not completed) while it runs, so they are handled with no screen open.
 */
public class TMPWPCheckService extends Service {
    private static final String TAG = ServiceConfig.makeLogTag(TMPWPCheckService.class);
    private static final String NOTIFICATION_CHANNEL_ID = "service_channel";
    private static final int NOTIFICATION_ID = 2;
    /**
     * Set in onCreate and cleared in onDestroy; read through isServiceRunning().
     */
    private static boolean isRunning = false;
    private BillingReceiver billingReceiver;

    public static boolean isServiceRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The flag is a static field, so it starts as false again whenever the process restarts.
        isRunning = true;

        Notification notification = createNotification();
        // If no NotificationManager is available, the service still registers the receiver but
        // never calls startForeground.
        if (notification != null) {
            // From Android Q the foreground service type must be passed; here it is the
            // special-use type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NotificationApiHelper.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.CreateLicenseByInAppSubscription.succ");
        filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
        filter.addAction("com.pelsavio.IAPUnCompleted");
        // A broadcast matches only if each of its categories is in this filter, so one carrying
        // this package name, DEFAULT, or no category at all is accepted.
        filter.addCategory(getPackageName());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        billingReceiver = new BillingReceiver();
        // Matched by the unregister call in onDestroy.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), billingReceiver, filter, true);
    }

    private Notification createNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.e(TAG, "NotificationManager is null");
            return null;
        }
        // Tapping the notification opens the app through its launch intent.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Utils.updatePendingIntentFlag(0));
        // Channels exist from Android O; older versions build the notification without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ico_notifi_5)
                    .setContentTitle(Utils.getNotifyTitle())
                    .setContentText(Utils.getNotifyContent())
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // The channel is created only the first time; later starts reuse it, so changing its name
        // or importance here does not affect a channel that already exists.
        if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = NotificationApiHelper.createChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notify_tmpwp_service), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        return NotificationApiHelper.createBuilder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ico_notifi_5)
                .setColor(NotificationApiHelper.getColor(this, R.color.notification_icon_bg))
                .setContentTitle(Utils.getNotifyTitle())
                .setContentText(Utils.getNotifyContent())
                .setContentIntent(pendingIntent)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // START_STICKY makes the system recreate the service after it is killed and then call
        // onStartCommand with a null intent, which this log line prints as null.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        isRunning = false;
        // This unregisters the same BillingReceiver instance that onCreate registered, so each
        // create and destroy pair adds and removes exactly one receiver.
        BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), billingReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service; it can only be started.
        return null;
    }
}
