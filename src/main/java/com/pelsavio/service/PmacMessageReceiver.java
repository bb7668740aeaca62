/*
 * Receives PMAC broadcasts, decodes the job result from Base64 into a JSON message, and turns it
 * either into a hand-off to the in-app survey manager or into a status bar notification. onReceive
 * first stores the message's view and click feedback URLs in SharedFileControl. handleAction then
 * maps the action name to a PendingIntent and may send and clear the click URL. onReceive sends
 * and clears the view URL only when it actually posts the notification. PmacMessage is the
 * immutable parsed form, and EMPTY is the shared value returned when parsing fails.
 */
package com.pelsavio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64DataException;

import androidx.core.app.NotificationCompat;

import com.pelsavio.Inappsurvey.InAppSurveyActivity;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.pmacui.RenewActivity;
import com.pelsavio.util.Base64;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PmacMessageReceiver extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 34952;

	private static final String LOG_TAG = LogInformation
			.makeLogTag(PmacMessageReceiver.class);

	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null || intent.getExtras() == null)
			return;
		
		Log.e("PMAC receiver get");
		

		// Done before any SharedFileControl read or write below, so the feedback URL and GDPR flag
		// calls in this broadcast have a context.
		SharedFileControl.setContext(context);
		
		final JobResult jobResult = JobResult.getJobResult(intent.getExtras());
		if (jobResult == null)
			return;
		
		try {			
			// the message content is Base64-encoded
			final String pmacMsgJsonStr = new String(Base64
					.decode((String) jobResult.result));

			final PmacMessage desc = PmacMessage.parseJson(pmacMsgJsonStr);
			
			// PmacMessage does not override equals, so this is an identity check that only catches
			// the EMPTY instance parseJson returns for null or malformed JSON; valid JSON with
			// none of the expected keys still passes with all fields set to "".
			if (PmacMessage.EMPTY.equals(desc)) {
				Log.w(LOG_TAG, "empty or wrong content");
				return;
			}

			
			//if response is correct, set urls, later popup notification would determine use them or erase them.
			SharedFileControl.setFeedbackClickUrl(desc.feedbackClickUrl != null ? desc.feedbackClickUrl : "");
			
			SharedFileControl.setFeedbackViewUrl(desc.feedbackViewUrl != null ? desc.feedbackViewUrl : "");

                      // Parsed messages get url from optString, which gives "" rather than null
                      // for a missing key, so this check does not see a null url. A URL containing
                      // "SurveyRuleID" goes to the survey manager and no notification is built.
                      if(desc.url.contains("SurveyRuleID")){
                    	  InAppSurveyManager.goInappSurveyManager(context, desc);	
                    	  Log.w(LOG_TAG, "is Survey SurveyRuleID");
                    	  return;
                      }
			// Null comes back for an empty or unknown action name and for APPUPD, which has no
			// case in handleAction.
			PendingIntent pendingIntent = handleAction(context, desc);
			if (pendingIntent == null) {
				Log.w(LOG_TAG, "no handler to pending on notification");
				return;
			}

			final PmacMessage.Action action = PmacMessage.Action.valueOf(desc.action);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Set the icon and scrolling text
			Notification notification;
			// From Android O on, a notification must name a channel, so the low-importance channel
			// is created first; creating a channel that already exists with the same id does not
			// add a second one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(new NotificationChannel(
						"channel_2", context.getString(R.string.notify_tmpwp_survey),NotificationManager.IMPORTANCE_LOW
				));

				notification = new Notification.Builder(context, "channel_2")
						.setSmallIcon(R.drawable.ico_notifi_5)
						.setColor(context.getResources().getColor(R.color.notification_icon_bg))
						.setTicker(desc.tickerText)
						.setAutoCancel(true)
						.setContentIntent(pendingIntent)
						.setContentTitle(desc.tickerText)
						.setContentText(desc.contentText)
						.build();
			} else {
				NotificationCompat.Builder tmp = new NotificationCompat.Builder(
						context
				).setTicker(desc.tickerText);

				Utils.wrapLatestEventInfo(tmp, desc.tickerText,
						desc.contentText, pendingIntent);

				notification = tmp.build();
			}
			// Assigning rather than OR-ing replaces any flags the builder set, leaving only
			// auto-cancel.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			
			
			// The stored view URL is sent and cleared only when the notification is really posted;
			// otherwise it stays stored until the next message overwrites it.
			if(SharedFileControl.iskGDPRNotifySurveyNeedShow()){

				// the notification is shown, so send the view feedback once
				if(!SharedFileControl.getFeedbackViewUrl().equals(""))
				{
					NetworkJobManager.getInstance(context).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
					SharedFileControl.setFeedbackViewUrl("");
				}
				
				// A fixed id means each new PMAC notification replaces the previous one instead of
				// stacking.
				notificationManager.notify(NOTIFICATION_ID, notification);

			}
			
		} catch (Base64DataException e) {
            e.printStackTrace();
        }

	}

	/*
	 * handleAction() returns a Pending Intent that depends on the
	 * action of the message.
	 * 
	 * @param desc Parsed Json PmacMessage
	 * @return the Pending Intent for the action, or null if none applies.
	 */
	private PendingIntent handleAction(Context ctx, PmacMessage desc) {
		PendingIntent pi;
		Intent intent;
		try {
			// valueOf is case-sensitive: "GOTOURL" matches, "gotourl" throws
			// IllegalArgumentException, and a null action throws NullPointerException; both are
			// caught below and give null.
			final PmacMessage.Action action = PmacMessage.Action
					.valueOf(desc.action);
			// interested action
			
			Bundle data = new Bundle();
			data.putString("isSlient", "false");
			
			switch (action) {
			case INAPPBUY:
				data.putString("isSlient", "false");
				EventHelper.getInstanse().sendEvent("EV_Others_InAppBuyFromPMAC",
			    		data);
				
				intent = new Intent(ctx,
						ExtendProtection.class);
				intent.putExtra("isPMAC", true);
				// Every action uses request code 107 with FLAG_UPDATE_CURRENT, so a later message
				// aimed at the same target updates the extras of an existing matching
				// PendingIntent, and an older notification's tap then uses the new values.
				pi = PendingIntent.getActivity(ctx,
						107, intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
				return pi;

			case GOTOURL: 
				data.putString("isSlient", "false");
				EventHelper.getInstanse().sendEvent("EV_Others_GoToUrlFromPMAC",
			    		data);
				// The click feedback URL is sent here, while the PendingIntent is being built,
				// before the notification is shown or tapped; clearing it keeps it to a single
				// send.
				if(!SharedFileControl.getFeedbackClickUrl().equals(""))
				{
					NetworkJobManager.getInstance(ctx).sendResponseUrl(SharedFileControl.getFeedbackClickUrl());
					SharedFileControl.setFeedbackClickUrl("");
				}
				// ACTION_VIEW with the parsed URL lets the system pick whichever app handles that
				// scheme.
				Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(desc.url));
				pi = PendingIntent.getActivity(ctx,
						107, openUrl,  Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
				return pi;

			case SURVEY:
				data.putString("isSlient", "false");
				EventHelper.getInstanse().sendEvent("EV_Others_SurveyFromPMAC",
			    		data);
				Log.e(LOG_TAG, "SURVEY_PMAC");
				intent = new Intent(); 
				intent.setClass(ctx, InAppSurveyActivity.class);
				intent.putExtra("go_to_url", desc.url);
				pi = PendingIntent.getActivity(ctx,
						107, intent,  Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
				return pi;
				
			case RENEW:
				Log.e(LOG_TAG, "RENEW");
				data.putString("isSlient", "false");
				EventHelper.getInstanse().sendEvent("EV_Others_RenewFromPMAC",
			    		data);
				intent = new Intent();
				intent.setClass(ctx, RenewActivity.class);				
				intent.putExtra("go_to_url", desc.url);
				pi = PendingIntent.getActivity(ctx,
						107, intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
				return pi;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "wrong action !!!");
		}
		// Reached for APPUPD, which is a valid enum value with no case.
		return null;
	}

	/**
	 * PmacMessage encompasses the attributes to create a PMAC notification.
	 * 
	 */
	public static final class PmacMessage {
		/**
		 * Group 1 is a JSON object inside an HTML comment and group 2 is the rest of that line.
		 * For example, "<!-- {"URL":"x"} //-->Hi" gives group 1 {"URL":"x"} and group 2 "Hi". The
		 * dot does not match line breaks, so the annotation and message must be on one line.
		 */
		private static final String HTML_ANNOTATION_REGEXP = "<!--\\s*(\\{.*\\})\\s*//-->(.*)";
		
		private static final String NOTIFICATION_BAR_TXT = "NOTIFICATION_BAR_TXT";
		private static final String NOTIFICATION_EXPAND_TITLE = "NOTIFICATION_EXPAND_TITLE";
		private static final String NOTIFICATION_EXPAND_MSG = "NOTIFICATION_EXPAND_MSG";
		private static final String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
		private static final String URL = "URL";
		private static final String FEEDBACK_URL_VIEW = "FEEDBACK_URL_VIEW";
		private static final String FEEDBACK_URL_CLICK = "FEEDBACK_URL_CLICK";

		public final String tickerText; // top status bar notification message
										// (scrolling text)
		public final String contentTitle; // view notification message expanded
											// notification line 1
		public final String contentText; // view notification message expanded
											// notification line 2
		public final String action; // go to action
		public final String url; // url to go
		public final String message;
		public final String feedbackViewUrl;
		public final String feedbackClickUrl;
		
		
		/**
		 * Private, so instances come only from the parsers, EMPTY or setContentTitle.
		 */
		private PmacMessage(String tickerText, String contentTitle,
				String contentText, String action, String url, 
				String feedbackViewUrl, String feedbackClickUrl, String message) {
			this.tickerText = tickerText;
			this.contentTitle = contentTitle;
			this.contentText = contentText;
			this.action = action;
			this.url = url;
			this.message = message;
			this.feedbackViewUrl = feedbackViewUrl;
			this.feedbackClickUrl = feedbackClickUrl;
			Log.d(LOG_TAG, String.format(" PmacMessage[tickerText:%s, contentTitle:%s, contentText:%s, action:%s,url:%s, message:%s, feedbackViewUrl:%s, feedbackClickUrl:%s ]", tickerText, contentTitle, contentText, action, url, message, feedbackViewUrl, feedbackClickUrl));
		}

		/**
		 * Fields are final, so a changed title means a new object with every other field copied.
		 */
		public final PmacMessage setContentTitle(String contentTitle) {
			PmacMessage newObj = new PmacMessage(this.tickerText, contentTitle,
					this.contentText, this.action, this.url, this.feedbackViewUrl, this.feedbackClickUrl, this.message);
			return newObj;
		}

		/*
		 * parseHTML() returns PmacMessage object through parsing HTML content
		 * with a Json annotation.
		 * 
		 * @param htmlStr HTML content
		 * @return Once the content has no valid Json annotation,
		 * return the PmacMessage Empty.
		 */
		public static final PmacMessage parseHTML(final String htmlStr) {
			if (htmlStr != null) {
				Pattern p = Pattern.compile(HTML_ANNOTATION_REGEXP);
				Matcher m = p.matcher(htmlStr);

				// find takes the first matching annotation anywhere in the string, not only at its
				// start.
				if (m.find()) {
					try {
						String jsonStr = m.group(1);
						String htmlMessage = m.group(2);
						
						JSONObject obj = new JSONObject(jsonStr);

						// optString yields "" for missing keys, so a parsed message has no null
						// fields, unlike EMPTY.
						return new PmacMessage(
								obj.optString(NOTIFICATION_BAR_TXT),
								obj.optString(NOTIFICATION_EXPAND_TITLE),
								obj.optString(NOTIFICATION_EXPAND_MSG),
								obj.optString(NOTIFICATION_ACTION),
								obj.optString(URL), 
								obj.optString(FEEDBACK_URL_VIEW),
								obj.optString(FEEDBACK_URL_CLICK),
								htmlMessage);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return EMPTY;
		}
		
		/*
		 * parseJson() returns PmacMessage object through parsing Json content.
		 * 
		 * @param String content
		 * @return Once PmacMessage object is invalid, return the PmacMessage Empty.
		 */
		public static final PmacMessage parseJson(final String jsonStr) {
			if (jsonStr != null) {
				try {
					final JSONObject obj = new JSONObject(jsonStr);

					// JSON input has no HTML body, so message stays null here.
					return new PmacMessage(
							obj.optString(NOTIFICATION_BAR_TXT),
							obj.optString(NOTIFICATION_EXPAND_TITLE),
							obj.optString(NOTIFICATION_EXPAND_MSG),
							obj.optString(NOTIFICATION_ACTION),
							obj.optString(URL),
							obj.optString(FEEDBACK_URL_VIEW),
							obj.optString(FEEDBACK_URL_CLICK),
							null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return EMPTY;
		}

		/**
		 * All fields are null, so callers must compare against it before touching fields such as
		 * url.
		 */
		public static final PmacMessage EMPTY = new PmacMessage(null, null,
				null, null, null, null, null, null);

		/**
		 * Names must equal the NOTIFICATION_ACTION string exactly for valueOf to match.
		 */
		public enum Action {
			INAPPBUY, GOTOURL, APPUPD, SURVEY, RENEW;
		}
	}
}
