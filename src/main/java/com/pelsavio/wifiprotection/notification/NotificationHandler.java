/*
 * Posts and cancels the app's status-bar notifications through NotificationManagerCompat, using
 * two low-importance channels. sendBSSIDNotification builds a Wi-Fi notification whose tap opens
 * TMPWPMainActivity with the network's BSSID, SSID and auth type as extras, and it can add a
 * button that opens the system wireless settings. sendNormalNotification posts a general message
 * that opens the same activity, optionally flagged to show the permission screen. On Android O and
 * later each send method registers its channel right before posting, so callers need no separate
 * setup call, though createNotificationChannel can register the normal channel ahead of time. A
 * notification posted with an ID is replaced by a later one with the same ID and removed by
 * cancelNotification.
 */
package com.pelsavio.wifiprotection.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

public class NotificationHandler {
    private static final String TAG = "NotificationManager";

    /**
     * Fixed IDs callers can pass as notificationId; posting again with the same ID replaces the
     * notification already shown instead of adding a second one.
     */
    public final static int VPN_NOTIFICATION_ID = 784;
    public final static int PERMISSION_NOTIFICATION_ID = 785;

    /**
     * Values compared against eventMark; in this class only
     * notification_action_go_to_network_setting and notification_action_open_app_for_permission
     * are actually checked.
     */
    public static final String notification_action_open_app = "OPEN_APP_EVENT";
    public static final String notification_action_open_app_for_permission = "OPEN_APP_PERMISSION_EVENT";
    public static final String notification_action_open_app_for_survey = "OPEN_APP_SURVEY_EVENT";
    public static final String notification_action_go_to_network_setting = "notification_action_go_to_network_setting";
    /**
     * Channel IDs persist on the device once created. NORMAL_CHANNEL_ID is registered by both
     * sendNormalNotification and createNotificationChannel with different name strings, and
     * Android keeps the one channel while taking the most recently supplied name.
     */
    private static final String ATTENTION_CHANNEL_ID = "channel_1";
    private static final String NORMAL_CHANNEL_ID = "channel_3";


    public static void sendBSSIDNotification(Context context, int notificationId, String msg, SSIDManager.WiFiInfoObject wifiObj, String titleStr, String eventMark) {
        // Nothing is posted when the private Wi-Fi notification setting is off, when wifiObj is
        // null, or when its SSID is null or empty.
        if (!TMPWPPrefUtils.getSettingPrivateWifiNotification(context)) {
            return;
        }
        if(wifiObj==null){
            return;
        }

        if(TextUtils.isEmpty(wifiObj.ssid)){
            return;
        }

        Log.d(TAG, "sendBSSIDNotification");
        Intent notiIntent = new Intent(context, TMPWPMainActivity.class);
        notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notiIntent.putExtra("IS_ASK",false);
        notiIntent.putExtra("WIFI_DETAIL_STATE_BSSID", wifiObj.bssid);
        notiIntent.putExtra("WIFI_DETAIL_STATE_SSID", wifiObj.ssid);
        notiIntent.putExtra("WIFI_DETAIL_AUTH_TYPE", wifiObj.authType);
        // Android matches PendingIntents by target and request code, not extras. The notification
        // ID is used as the request code so that each notification keeps its own extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notificationId,
                notiIntent,
                Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        // Creating a channel that already exists does not reset the user's settings for it, so
        // doing this on every send only makes sure the channel exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    ATTENTION_CHANNEL_ID,
                    context.getString(R.string.notify_vpn),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(mChannel);
        }
        // Strips every double quote, e.g. a message containing "HomeNet" shows HomeNet; msg must
        // be non-null because replace is called on it directly.
        msg = msg.replace("\"", "");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, ATTENTION_CHANNEL_ID)
                        .setTicker(msg)
                        .setSmallIcon(R.drawable.ico_notifi_5)
                        .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(msg)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);
        // The settings button is added only when eventMark exactly equals
        // notification_action_go_to_network_setting; a null eventMark counts as no match under
        // TextUtils.equals.
        if(TextUtils.equals(notification_action_go_to_network_setting, eventMark)){
            Intent mIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses request code 0, but its intent has a different action than contentIntent,
            // so the two do not overwrite each other.
            mBuilder.addAction(0, titleStr,PendingIntent.getActivity(
                    context,
                    0,
                    mIntent,
                    Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        // BigTextStyle lets the whole message show when the notification is expanded, since the
        // plain content text is cut to one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
        bigTextStyle.bigText(msg);
        mBuilder.setStyle(bigTextStyle);
        notificationManager.notify(notificationId, mBuilder.build());
    }
    /**
     * Unlike the Wi-Fi variant, this is not gated by any preference. The title is used only as the
     * expanded big-text title; no collapsed content title is set.
     */
    public static void sendNormalNotification(Context context, int notificationId, String title, String msg, String eventMark) {
        Log.d(TAG, "sendNormalNotification:" + msg);
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NORMAL_CHANNEL_ID,
                    context.getString(R.string.notify_license),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NORMAL_CHANNEL_ID)
                        .setTicker(msg)
                        .setSmallIcon(R.drawable.ico_notifi_5)
                        .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                        .setContentText(msg)
                        .setAutoCancel(true);
        Intent notiIntent = new Intent(context, TMPWPMainActivity.class);
        notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notiIntent.putExtra("IS_ASK",false);
        // NEED_SHOW_PERMISSION is added only for the permission event; for any other eventMark the
        // activity receives just IS_ASK set to false.
        if(TextUtils.equals(notification_action_open_app_for_permission, eventMark)){
            notiIntent.putExtra("NEED_SHOW_PERMISSION",true);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                notiIntent,
                Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        mBuilder.setContentIntent(pendingIntent);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(msg);
        mBuilder.setStyle(bigTextStyle);

        notificationManager.notify(notificationId, mBuilder.build());
    }
    /**
     * Removes whichever notification was last posted with notificationId; if none is showing,
     * nothing happens.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationId);
    }
    /**
     * Registers the normal channel without posting anything, so it can exist before the first
     * sendNormalNotification. Below Android O it does nothing, because channels do not exist
     * there.
     */
    public static void createNotificationChannel(Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NORMAL_CHANNEL_ID,
                    mContext.getString(R.string.notify_tmpwp_permission),
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(mContext);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
