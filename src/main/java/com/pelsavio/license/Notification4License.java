/*
 * Schedules and shows license-expiry reminders. setNotification cancels every pending reminder
 * alarm and then, based on business type, release type, remaining days and auto-renew, books
 * one-shot alarms at fixed day offsets around the expiry date through setNotificationAlarm. Each
 * alarm broadcasts back to onReceive, which posts a notification whose tap opens
 * Notification4LicenseLauncher. getLicenseInfo must run before the business type is checked,
 * because it fills the static bizType that setNotification then reads.
 */
package com.pelsavio.license;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import j$.util.DesugarTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives the alarms set by setNotificationAlarm. Offsets above zero use the
 * "com.pelsavio.Notification4License" action, and zero or below use ".Expired".
 */
public class Notification4License extends BroadcastReceiver {

  /**
   * Only cancelled here, in setNotification, alongside the launcher's notification ID.
   */
  public static final int NOTIFICATION_AD_ID = 32223;
  public static final String LICENSE_NOTIFICATION_KEY = "LICENSE_NOTIFICATION_KEY";
  public static final String PromotionNotiIndex = "PromotionNotiIndex";
  public static final int MODE_RUDE = 0;
  public static final int MODE_MANUAL_SCAN = 1;
  public static final int MODE_GENTLE = 2;
  private static final String LOG_TAG = LogInformation
      .makeLogTag(Notification4License.class);
  /**
   * 30 days in milliseconds: 30 × 86400000.
   */
  private static final long NotifyPeriodInMills = 2592000000L;
  private static final long NotifyPeriod = 30L;
  /**
   * Shared static state, written by getLicenseInfo and read in setNotification. It stays null
   * until getLicenseInfo has run.
   */
  private static String bizType = null;
  private static SharedPreferences prefs = null;
  private static final String LAST_EXPIRE_DAY = "last_expire_day";
  private static final String NOTIFICATION_CHANNEL_ID_CHANNEL_3 = "channel_3";

  @Override
  public void onReceive(Context context, Intent intent) {
	// The context must be set before reading the shared-file flag on the next line.
	SharedFileControl.setContext(context);
    if (!SharedFileControl.isGDPRNotifyExpireNeedShow()) {
      return;
    }

    intent.getExtras();
    // This type was saved by setNotificationAlarm when a positive-offset alarm was booked.
    int type = PreferenceHelper.getInstance(context).getExpireSoonNotificationType();
    Intent intentActivity = new Intent(context,
        Notification4LicenseLauncher.class);
    intentActivity.putExtra(Notification4LicenseLauncher.NotificationType,
        type);
    intentActivity.putExtra(Notification4LicenseLauncher.TriggerFromWhere,
        Notification4LicenseLauncher.TriggerFromExpiredAlert);
    intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Request code 5 with FLAG_UPDATE_CURRENT means later notifications reuse one PendingIntent
    // and replace its extras.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 5,
        intentActivity, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    NetworkJobManager piManager = NetworkJobManager.getInstance(context);
    // Non-full licenses get no notification, even if an alarm was booked earlier.
    boolean isBasicUser = !LicenseManager.isFullLicense(piManager);

    if (isBasicUser) {
      Log.d("License is trial, no notification");
      return;
    }

    {
      String msg = null;

      // For release type 1, only the pre-expiry action produces a notification and the ".Expired"
      // action is dropped. Otherwise, the action picks the message: the "today" text or the
      // "expired" text.
      if (GlobalConstraints.getConsumerReleaseType() == 1) {

        if (!"com.pelsavio.Notification4License"
            .equals(intent.getAction())) {
          return;
        }
	      msg = context.getString(R.string.notification_license_trial_premium_soon_desc_title);
      } else {
        if ("com.pelsavio.Notification4License"
            .equals(intent.getAction())) {
          msg = context.getString(R.string.notification_license_full_today_desc_title);
        } else {
	        msg = context.getString(R.string.notification_license_expired_full);
        }
      }
      Notification notification;
      NotificationManager notificationManager = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      // From Android O on, a channel is required. Re-creating an existing channel ID does not add
      // a duplicate, so running this on every alarm is fine.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_CHANNEL_3, context.getString(R.string.notify_license), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
                .bigText(msg);
        notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID_CHANNEL_3).setSmallIcon(
                R.drawable.ico_notifi_5).setColor(context.getResources().getColor(R.color.notification_icon_bg))
                .setAutoCancel(true).setContentIntent(pendingIntent).setStyle(bigTextStyle).setTicker(msg).setContentText(
                        msg).build();
      } else {
        // Before O, the compat builder is filled by Utils.wrapLatestEventInfo with no title and
        // msg as the text.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_CHANNEL_3);
        notificationBuilder.setTicker(msg);
        notification = Utils.wrapLatestEventInfo(notificationBuilder,
                null, msg, pendingIntent).build();
      }
      // Assignment replaces any flags the builder set, leaving only auto-cancel.
      notification.flags = Notification.FLAG_AUTO_CANCEL;
      notification.contentIntent = pendingIntent;
      // Uses the same ID that Notification4LicenseLauncher.clearNotification cancels, so each new
      // notification replaces the previous one.
      notificationManager.notify(
          Notification4LicenseLauncher.NOTIFICATION_ID, notification);
    }
  }

  /**
   * Besides returning whole days left, this stores the business type in the static bizType. The
   * expiry is epoch seconds. The day count rounds down: a 36-hour gap gives 1, and 23 hours gives
   * 0. Any past expiry gives -1. A non-numeric expiry throws NumberFormatException.
   */
  public static int getLicenseInfo(
      NetworkJobManager.LicenseInformation licenseStatus) {
    bizType = licenseStatus.bizType;

    int remainingDays = -1;
    Date nowDate = new Date();
    Calendar calendar = Calendar
		.getInstance(DesugarTimeZone.getTimeZone("GMT"), Locale.US);
    calendar.setTimeInMillis(Long.parseLong(licenseStatus.expireDate) * 1000);
    Date expireDate = calendar.getTime();

    long from = nowDate.getTime();
    long to = expireDate.getTime();
    long diff = to - from;
    // already expired counts as -1, otherwise whole days left
    remainingDays = diff < 0 ? -1 : Integer.parseInt(Long.toString(diff / (24 * 60 * 60 * 1000)));
    return remainingDays;
  }

  public static NetworkJobManager.LicenseInformation getLicenseInformation(
      Context context) {
    return NetworkJobManager.getInstance(context).getLicenseStatus();
  }

  public static void setNotificationAlarm(Context context, int alarmDay,
                                          int ntnForm, String _notificationMessage) {
    NetworkJobManager.LicenseInformation licenseInformation = getLicenseInformation(context);

    Calendar calendar = Calendar
      .getInstance(DesugarTimeZone.getTimeZone("UTC"));
    // Appending "000" to the seconds string multiplies it by 1000, so "86400" becomes 86400000.
    // The next statement overwrites this value.
    calendar.setTimeInMillis(Long
      .parseLong(licenseInformation.expireDate + "000"));
    // Moves the trigger alarmDay days before expiry. For example, alarmDay 3 subtracts 259200000
    // ms, and a negative alarmDay such as -7 lands 7 days after expiry.
    calendar.setTimeInMillis(Long
      .parseLong(licenseInformation.expireDate + "000") - alarmDay
      * 24 * 60 * 60 * 1000L);
    String mils = String.valueOf(calendar.getTimeInMillis());
    Log.d(LOG_TAG, "getTimeInMillis:" + mils);

    Intent intent = null;
    PendingIntent pendingIntent = null;
    // Positive offsets use the pre-expiry action and save the message and type that onReceive
    // reads. Zero and below use the ".Expired" action.
    if (alarmDay > 0) {
      intent = new Intent(context, Notification4License.class);
      intent.setAction("com.pelsavio.Notification4License");
      PreferenceHelper.getInstance(context)
        .setExpireSoonNotificationValue(_notificationMessage);
      PreferenceHelper.getInstance(context)
        .setExpireSoonNotificationType(ntnForm);
    } else {
      intent = new Intent(context, Notification4License.class);
      intent.setAction("com.pelsavio.Notification4License.Expired");
    }
    // alarmDay is the request code, so each offset gets its own PendingIntent and alarm instead of
    // replacing the others.
    pendingIntent = PendingIntent.getBroadcast(context, alarmDay,
      intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
    AlarmManager am = (AlarmManager) context
      .getSystemService(Context.ALARM_SERVICE);
    // Alarm times already in the past fire right away under AlarmManager.
    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
  }

  public static void setNotification(Context context, int type) {

    NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Any reminder already on screen is removed before rescheduling.
    notificationManager.cancel(Notification4LicenseLauncher.NOTIFICATION_ID);
    notificationManager.cancel(Notification4License.NOTIFICATION_AD_ID);

    NetworkJobManager.LicenseInformation licenseInformation = getLicenseInformation(context);
    if (licenseInformation == null) {
      return;
    }
    // Must run before the bizType checks below, because it sets bizType.
    int remainingDays = getLicenseInfo(licenseInformation);

    String notification_message = null;

     // Every alarm booked in this call shares this one message.
     notification_message = context.getString(R.string.notification_license_trial_premium_soon_desc_renew);

    // The offsets in every list are days relative to expiry: positive means before, 0 means the
    // expiry day, and negative means after.
    List<Integer> mTrialPlanPolicy = new ArrayList<Integer>();
    mTrialPlanPolicy.add(1);
    mTrialPlanPolicy.add(0);
    mTrialPlanPolicy.add(-1);
    mTrialPlanPolicy.add(-3);
    mTrialPlanPolicy.add(-7);
    mTrialPlanPolicy.add(-10);
    mTrialPlanPolicy.add(-30);

    List<Integer> mPremiumPlanPolicy = new ArrayList<Integer>();

    mPremiumPlanPolicy.add(90);
    mPremiumPlanPolicy.add(70);
    mPremiumPlanPolicy.add(40);
    mPremiumPlanPolicy.add(30);
    mPremiumPlanPolicy.add(10);
    mPremiumPlanPolicy.add(7);
    mPremiumPlanPolicy.add(3);
    mPremiumPlanPolicy.add(2);
    mPremiumPlanPolicy.add(1);
    mPremiumPlanPolicy.add(0);
    mPremiumPlanPolicy.add(-1);
    mPremiumPlanPolicy.add(-3);
    mPremiumPlanPolicy.add(-7);
    mPremiumPlanPolicy.add(-10);
    mPremiumPlanPolicy.add(-30);

    List<Integer> mTrialPlanJPPolicy = new ArrayList<Integer>();
    mTrialPlanJPPolicy.add(3);
    mTrialPlanJPPolicy.add(2);
    mTrialPlanJPPolicy.add(1);
    mTrialPlanJPPolicy.add(0);
    mTrialPlanJPPolicy.add(-1);
    mTrialPlanJPPolicy.add(-3);
    mTrialPlanJPPolicy.add(-7);
    mTrialPlanJPPolicy.add(-10);
    mTrialPlanJPPolicy.add(-30);

    List<Integer> mTrialPlanGlobalPolicy = new ArrayList<Integer>();
    mTrialPlanGlobalPolicy.add(1);
    mTrialPlanGlobalPolicy.add(0);
    mTrialPlanGlobalPolicy.add(-1);
    mTrialPlanGlobalPolicy.add(-3);
    mTrialPlanGlobalPolicy.add(-7);
    mTrialPlanGlobalPolicy.add(-10);
    mTrialPlanGlobalPolicy.add(-30);

    List<Integer> mPromotionPlanPolicy = new ArrayList<Integer>();
    mPromotionPlanPolicy.add(90);
    mPromotionPlanPolicy.add(70);
    mPromotionPlanPolicy.add(40);
    mPromotionPlanPolicy.add(30);
    mPromotionPlanPolicy.add(10);
    mPromotionPlanPolicy.add(7);
    mPromotionPlanPolicy.add(3);
    mPromotionPlanPolicy.add(2);
    mPromotionPlanPolicy.add(1);

    List<Integer> mExpiredPlanPolicyJP = new ArrayList<Integer>();
    mExpiredPlanPolicyJP.add(0);
    mExpiredPlanPolicyJP.add(-1);
    mExpiredPlanPolicyJP.add(-3);
    mExpiredPlanPolicyJP.add(-7);
    mExpiredPlanPolicyJP.add(-10);
    mExpiredPlanPolicyJP.add(-30);


    Intent intent = new Intent(context, Notification4License.class);
    intent.setAction("com.pelsavio.Notification4License");

    // PendingIntents match on action plus request code. Cancelling the positive offsets 90–1 with
    // the pre-expiry action and 0 to -30 with ".Expired" covers every offset in the schedule
    // lists, matching how setNotificationAlarm picks the action by sign.
    for (Integer i : mPromotionPlanPolicy) {
      int postday = i;
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, postday,
        intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
      AlarmManager am = (AlarmManager) context
        .getSystemService(Context.ALARM_SERVICE);
      am.cancel(pendingIntent);
    }
    intent = new Intent(context, Notification4License.class);
    intent.setAction("com.pelsavio.Notification4License.Expired");
    for (Integer i : mExpiredPlanPolicyJP) {
	    int postday = i;
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, postday,
		    intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
	    AlarmManager am = (AlarmManager) context
		    .getSystemService(Context.ALARM_SERVICE);
	    am.cancel(pendingIntent);
    }

    // Business type "" stops here, after cancelling, so no alarms remain. "T" takes the trial
    // schedules.
    if (bizType.equals("")) {
        return;
    } else if (bizType.equals("T")) {
        	if (GlobalConstraints.getConsumerReleaseType() == 1){
    		    for (Object m_trialPlanJPPolicy : mTrialPlanJPPolicy) {
				    int alarmDay = (Integer) m_trialPlanJPPolicy;
				    Log.d(LOG_TAG,"JP_VERSION alarmDay:" + String.valueOf(alarmDay));
				    setNotificationAlarm(context,alarmDay,type,notification_message);
			    }
		    }else{
				for (Object m_trialPlanGlobalPolicy : mTrialPlanGlobalPolicy) {
					int alarmDay = (Integer) m_trialPlanGlobalPolicy;
					Log.d(LOG_TAG,"Global alarmDay:" + String.valueOf(alarmDay));
					setNotificationAlarm(context,alarmDay,type,notification_message);
				}
		    }
    } else {

        NetworkJobManager piManager = NetworkJobManager.getInstance(context);
        // Logged-in auto-renewing users get no new alarms. Their old ones were already cancelled
        // above.
        if (piManager.isLogin() && piManager.isAutoRenew()) {
          return;
        }

        // Already-expired licenses (remainingDays -1) get no new alarms.
        if (remainingDays >= 0) {

          // Release type 1 uses the longer premium schedule, which starts at 90 days. Other
          // releases use the short list from 1 day before to 30 days after.
          if (GlobalConstraints.getConsumerReleaseType() == 1){
					for (Object m_premiumPlanPolicy : mPremiumPlanPolicy) {
						int alarmDay = (Integer) m_premiumPlanPolicy;
						setNotificationAlarm(context, alarmDay, type, notification_message);
					}
		    }else{

					for (Object m_trialPlanPolicy : mTrialPlanPolicy) {
						int alarmDay = (Integer) m_trialPlanPolicy;
						setNotificationAlarm(context, alarmDay, type, notification_message);
					}

		    }
        }
      }
  }
}
