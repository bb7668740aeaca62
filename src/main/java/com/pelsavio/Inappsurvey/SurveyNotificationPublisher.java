/*
 * Schedules and posts the in-app survey reminder notification. InAppSurveyRule calls
 * setInappSurveyNotification to set a one-shot wake-up alarm that targets this receiver. When the
 * alarm fires, onReceive builds the notification and posts it; tapping it opens the main activity
 * in a fresh task.
 */
package com.pelsavio.Inappsurvey;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class SurveyNotificationPublisher extends BroadcastReceiver {

    /**
     * A fixed notification ID, so a newly posted reminder replaces any earlier one instead of
     * adding another.
     */
    private static final int SURVEY_NOTIFICATION_ID = 358;
    private static final String id = "channel_2";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d( "setInappSurveyNotification", "setInappSurveyNotification");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The earlier reminder is removed before the new one is posted.
        notificationManager.cancel(SURVEY_NOTIFICATION_ID);

        // Notification channels exist only from Android O onward. Creating a channel whose ID
        // already exists does not make a second one, so this is repeated on each alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id,
                    context.getString(R.string.notify_tmpwp_survey),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id)
                .setSmallIcon(R.drawable.ico_notifi_5)
                .setStyle(new NotificationCompat.BigTextStyle().bigText( context.getString(R.string.inappsurvey_notification_message)))
                .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                .setTicker( context.getString(R.string.inappsurvey_notification_message))
                .setAutoCancel(true)
                .setContentTitle( context.getString(R.string.inappsurvey_notification_title))
                .setContentText( context.getString(R.string.inappsurvey_notification_message))
                ;

        Intent launchIntent = new Intent(context, TMPWPMainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.putExtra("IS_ASK", false);
        // The request code comes from the current time cut to an int, so each posted reminder gets
        // its own PendingIntent rather than reusing an earlier one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), launchIntent,
                Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentIntent(resultPendingIntent);

        Notification mNotification = builder.build();
        notificationManager.notify(SURVEY_NOTIFICATION_ID, mNotification);
    }

    /**
     * triggerTime is wall-clock milliseconds. RTC_WAKEUP wakes the device when that time arrives.
     */
    public static void setInappSurveyNotification(Context context, Long triggerTime) {
        Intent notificationIntent = new Intent(context, SurveyNotificationPublisher.class);
        // The fixed request code 348 with the same intent matches any earlier alarm, so cancel
        // removes it. At most one survey alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 348, notificationIntent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

}
