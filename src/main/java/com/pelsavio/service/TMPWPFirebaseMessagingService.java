/*
 * Routes incoming Firebase Cloud Messaging intents into app screens and keeps the messaging token
 * registered with the server. For the receive action, handleIntent reads the "id" extra once the
 * EULA is accepted and picks a target activity from it. It wraps that activity in a PendingIntent,
 * posts its own local notification through sendLocalNotification, and logs receipt through
 * MessagingAnalytics. Every path through handleIntent ends by passing the intent to the base
 * class. onNewToken hands a new token to sendRegistrationToServer, which compares it with the last
 * registered token in PreferenceHelper and starts a NetworkJobManager registration job only when
 * it differs.
 */
package com.pelsavio.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.TransportFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.MessagingAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.Login.Login;
import com.pelsavio.Login.SsoLoginPage;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.LiteEngagementActivity;
import com.pelsavio.wifiprotection.ui.RateDialogActivity;
import com.pelsavio.wifiprotection.us.R;

import java.util.List;

import org.json.JSONArray;

public class TMPWPFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "TMPWPFirebaseMessagingService";

    /**
     * Fixed ID shared by every notification this service posts, so a new one replaces the one
     * already shown instead of stacking beside it.
     */
    private static final int NOTIFICATION_ID = 359;

    public TMPWPFirebaseMessagingService() {
        Log.d(TAG, "onMessageReceived called");
    }

    @Override
    public void handleIntent(Intent intent) {
        Log.d(TAG, "handleIntent action : " + intent.getAction());
        Intent targetIntent = null;
        String url = null;

        // Only the receive action is examined here; any other action goes straight to the base
        // class with no local notification.
        if(!intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE"))
        {
            super.handleIntent(intent);
            return;
        }

        // Until the EULA is accepted, no target screen or local notification is built; the base
        // class handles the message as usual.
        if(!Utils.isEulaAccept(Global.get(AppKeys.KeyAppContext)))
        {
            super.handleIntent(intent);
            return;
        }

        String id = null;
        // Both extras are read only when present and otherwise stay null, so a message without
        // "id" skips all the routing below.
        if(intent.hasExtra("id")) {
            id = intent.getStringExtra("id");
        }
        if(intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }
        // Ids are matched case-insensitively against five fixed values. An unknown id, or a branch
        // whose condition fails (for example an already licensed device on "app_purchase"), leaves
        // targetIntent null, so nothing is posted or logged and only the base class runs.
        if(id!=null){
            Log.d(TAG, "pageId : " + id);
            if (id.equalsIgnoreCase("browser_open_url")) {
                Log.d(TAG, "url : " + url);
                // Opens the pushed url as a view intent that setPackage restricts to one named
                // package.
                targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                targetIntent.setPackage("com.android.chrome");
            } else if (id.equalsIgnoreCase("app_purchase")) {
                // The purchase screen is offered only while the device lacks an unexpired full
                // license.
                if (!LicenseManager.isUnexpiredFullLicense(Global.get(AppKeys.KeyAppContext))) {
                    targetIntent = new Intent();
                    targetIntent.setClass(Global.get(AppKeys.KeyAppContext), ExtendProtection.class);
                }
            } else if (id.equalsIgnoreCase("app_login")) {
                // Runs only when not logged in. A stored credential list that parses to a
                // non-empty JSON array leads to the SSO page; an empty array leads to the plain
                // Login page. Both carry from_page 116.
                if (!NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).isLogin()) {
                    try {
                        String credentiaList = SharedFileControl.getCredentiaList();
                        JSONArray jsCredentiaList = new JSONArray(credentiaList);
                        if (jsCredentiaList.length() > 0) {
                            targetIntent = new Intent();
                            targetIntent.setClass(Global.get(AppKeys.KeyAppContext), SsoLoginPage.class);
                            targetIntent.putExtra("from_page", 116);
                        } else {
                            targetIntent = new Intent();
                            targetIntent.setClass(Global.get(AppKeys.KeyAppContext), Login.class);
                            targetIntent.putExtra("from_page", 116);
                        }
                    } catch (Exception e) {
                        // Reading or parsing the credential list failed, so it falls back to the
                        // plain Login page with the same from_page value.
                        targetIntent = new Intent();
                        targetIntent.setClass(Global.get(AppKeys.KeyAppContext), Login.class);
                        targetIntent.putExtra("from_page", 116);
                    }
                }
            } else if (id.equalsIgnoreCase("app_rating")) {
                targetIntent = new Intent();
                targetIntent.setClass(Global.get(AppKeys.KeyAppContext), RateDialogActivity.class);
                targetIntent.putExtra("rate_extra_from", "auto");
            } else if (id.equalsIgnoreCase("lite_engagement")) {
                // 檢查 app 是否在前景
                boolean isForeground = isAppInForeground(Global.get(AppKeys.KeyAppContext));

                // 根據前景狀態發送不同的 GA Event
                if (isForeground) {
                    trackLiteEngagementEvent("le_notification_received_foreground", intent);
                } else {
                    trackLiteEngagementEvent("le_notification_received", intent);
                }

                Log.d(TAG, "LiteEngagement notification received, foreground=" + isForeground);
                // The message_id and inapp_* extras are copied one by one to the engagement
                // screen; an extra absent from the push arrives there as null.
                targetIntent = new Intent();
                targetIntent.setClass(Global.get(AppKeys.KeyAppContext), LiteEngagementActivity.class);
                targetIntent.putExtra("message_id", intent.getStringExtra("message_id"));
                targetIntent.putExtra("inapp_language", intent.getStringExtra("inapp_language"));
                targetIntent.putExtra("inapp_image_type", intent.getStringExtra("inapp_image_type"));
                targetIntent.putExtra("inapp_title", intent.getStringExtra("inapp_title"));
                targetIntent.putExtra("inapp_description", intent.getStringExtra("inapp_description"));
                targetIntent.putExtra("inapp_recommend_app", intent.getStringExtra("inapp_recommend_app"));
                targetIntent.putExtra("inapp_recommend_app_key_feature", intent.getStringExtra("inapp_recommend_app_key_feature"));
            }
            if(targetIntent != null) {

                // The request code is fixed. PendingIntents match on the target component and not
                // on extras, so with FLAG_UPDATE_CURRENT a later push to the same screen
                // overwrites the extras of an earlier one still waiting in the tray.
                PendingIntent pendingIntent = PendingIntent.getActivity(Global.get(AppKeys.KeyAppContext),
                        108,
                        targetIntent,
                        Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

                // The notification is posted before analytics logging, so it still appears when
                // the transport factory is null.
                sendLocalNotification( intent,pendingIntent);
                // log the notification to firebase console
                TransportFactory transportFactory = FirebaseMessaging.getTransportFactory();
                // With no transport factory, analytics logging is skipped and the intent reaches
                // the base class with its message type unchanged.
                if (transportFactory != null) {
                    transportFactory.getTransport("FCM_CLIENT_EVENT_LOGGING", String.class, Encoding.of("json"),
                            new Transformer<String, byte[]>() {
                                @Override
                                public byte[] apply(String s) {
                                    return s.getBytes();
                                }
                            });

                    // Log notification receipt with Firebase Analytics in scheduler app
                    Log.d(TAG, "logNotificationReceived");
                    // The intent is then relabelled as a deleted-messages event, so the base class
                    // dispatches it that way rather than as a normal message.
                    MessagingAnalytics.logNotificationReceived(intent);
                    // Do not log the notification again in the handler.
                    intent.putExtra("message_type", "deleted_messages");
                } else {
                    Log.d(TAG, "transportFactory is null");
                }
            }
            super.handleIntent(intent);
        } else {
            // Without an "id" extra, the message is left entirely to the base class.
            super.handleIntent(intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only logs the data payload when it is non-empty; notifications for routed ids are built
        // in handleIntent, not here.
        Log.d(TAG, "onMessageReceived called");

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "[TMPN] onNewToken, token=" + s);
        // 如果需要，将新的 token 发送到服务器
        sendRegistrationToServer(s);
    }

    /**
     * A null or empty token is rejected first. A token equal to the last registered one is
     * skipped, so repeated refreshes of the same token start no job.
     */
    private void sendRegistrationToServer(String token) {
        if (token == null || token.isEmpty()) {
            Log.e(TAG, "[TMPN] Token is null or empty, aborting");
            return;
        }

        // Check if token has changed
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(getApplicationContext());
        String lastToken = prefHelper.getLastRegisteredFcmToken();

        if (token.equals(lastToken)) {
            Log.d(TAG, "[TMPN] Token unchanged, skipping registration");
            return;
        }

        Log.d(TAG, "[TMPN] Token changed, starting registration");

        // register the token through NetworkJobManager
        NetworkJobManager m = NetworkJobManager.getInstance(getApplicationContext());
        if (m != null) {
            // The same generated job ID is passed both inside the argument array and as the third
            // parameter of runJob.
            String jobID = NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.UI);
            NetworkJobManager.JobArguments args = new NetworkJobManager.JobArguments();

            // Pass FCM token and job ID as job arguments
            args.arguments = new Object[]{false, token, jobID};

            // A failure to start the job is only logged; the token is not retried here.
            try {
                // Send registration request job
                m.runJob(args,
                        "com.pelsavio.start.RegisterDestinationIDRequest",
                        jobID
                );
                Log.d(TAG, "[TMPN] Registration job started, jobID=" + jobID);
            } catch (Exception e) {
                Log.e(TAG, "[TMPN] Failed to start job: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "[TMPN] NetworkJobManager is null");
        }
    }

    /**
     * Title and body come from the gcm.notification.* extras and may be null when the push carries
     * only data.
     */
    private void sendLocalNotification(Intent intent, PendingIntent pendingIntent) {
        Context context = Global.get(AppKeys.KeyAppContext);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Get FCM notification data from intent payload
        String title = intent.getStringExtra("gcm.notification.title");
        String body = intent.getStringExtra("gcm.notification.body");

        Notification notification;

        // Android 8.0 and later require a channel. Creating it again with the same ID on each
        // message reuses the existing channel, so the call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "TMPWP_Firebase_Channel";

            // Create notification channel (Android 8.0+)
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    channelId,
                    "Firebase Channel",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            // Use Notification.Builder (Android 8.0+)
            Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setSmallIcon(R.drawable.ico_notifi_5)
                    .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true);
            notification = builder.build();

        } else {
            // Use NotificationCompat.Builder for older Android versions
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            // On older versions, no channel exists; the ticker and Utils.wrapLatestEventInfo
            // supply the content and tap action instead.
            notificationBuilder.setTicker(title);
            Utils.wrapLatestEventInfo(notificationBuilder, title, body, pendingIntent);
            notification = notificationBuilder.build();
        }

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Track LiteEngagement notification received event to GA
     * @param eventName The event name to send
     * @param intent The notification intent containing parameters
     */
    private void trackLiteEngagementEvent(String eventName, Intent intent) {
        // Any missing extra is sent to analytics as an empty string, and any exception is caught
        // and logged so notification routing continues.
        try {
            String messageId = intent.getStringExtra("message_id");
            String inappRecommendApp = intent.getStringExtra("inapp_recommend_app");
            String inappImageType = intent.getStringExtra("inapp_image_type");
            String inappKeyFeature = intent.getStringExtra("inapp_recommend_app_key_feature");

            Log.d(TAG, "Track LiteEngagement notification received: messageId=" + messageId);

            // Create EventBundle with all parameters
            Bundle eventBundle = new Bundle();
            eventBundle.putString("message_id", messageId != null ? messageId : "");
            eventBundle.putString("inapp_recommend_app", inappRecommendApp != null ? inappRecommendApp : "");
            eventBundle.putString("inapp_image_type", inappImageType != null ? inappImageType : "");
            eventBundle.putString("inapp_recommend_app_key_feature", inappKeyFeature != null ? inappKeyFeature : "");

            EventHelper.getInstanse().sendEvent(eventName, eventBundle, "notification");
        } catch (Exception e) {
            Log.e(TAG, "Error tracking LiteEngagement event: " + e.getMessage());
        }
    }

    /**
     * Check if app is in foreground
     * @param context Application context
     * @return true if app is in foreground, false otherwise
     */
    private boolean isAppInForeground(Context context) {
        // Returns true only when a running process whose name equals the package name reports
        // IMPORTANCE_FOREGROUND. A null manager or process list yields false, and processes with
        // any other name do not count.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }
}
