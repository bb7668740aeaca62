/*
 * Handles the actions fired from this app's notification buttons, choosing what to do by the
 * intent's action string. The network BSSID, SSID and auth type are read once at the top and
 * forwarded by most branches. Most branches cancel the posted notification, several send an
 * EV_Notification analytics event, and then they either start YamatoCloudVpnService directly or
 * bring TMPWPMainActivity forward with extras saying what to do. For the VPN actions, the static
 * TMPWPApplication.isTMPWPMainInForeground flag picks between those two paths. SSIDManager's trust
 * and untrust lists are changed only by the BSSID and always-on-yes actions.
 */
package com.pelsavio.wifiprotection.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.wifiprotection.R;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotifyReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // A null intent, or a null action (checked next), ends handling before any notification is
        // touched.
        if(intent == null) return;

        String strAction = intent.getAction();
        if (strAction == null) {
            return;
        }
        Log.d(TAG, "onReceive event:" + strAction);
        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This intent is built once here and reused by the BSSID_EVENT and OPEN_APP-style
        // branches; the VPN and dialog branches create their own intents instead.
        Intent appIntent = new Intent(context, TMPWPMainActivity.class);

        // When extras are missing, bssid and ssid stay null and authType stays at -1; these values
        // are still forwarded to the activity unchanged.
        String bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
        String ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
        int authType = intent.getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);

        Log.d(TAG,"BSSID_EVENT bssid:" + bssid +" ssid:"+ssid+ " auth:" + authType);
        // Actions are matched by exact string equality, in this order; anything unmatched falls
        // through to the final log-only branch.
        if(strAction.equals("VPN_EVENT")) {
            Log.d(TAG, "one time start vpn.....");

            Bundle bundle = new Bundle();
            bundle.putString("item", "EnableOneTimeVPN");
            bundle.putString("result", "Success");
            bundle.putString("ssid", ssid);
            bundle.putString("bssid", bssid);
            // isSecure is derived from authType: 50 gives "0", and any other value gives "1",
            // including the -1 default when the extra is absent.
            if (authType == 50) {
                bundle.putString("isSecure", "0");
            }else {
                bundle.putString("isSecure", "1");
            }
            // The event is sent before the VPN or the activity is started, with result fixed to
            // "Success".
            EventHelper.getInstanse().sendEvent("EV_Notification", bundle);

            // When the main screen is not in the foreground, the VPN is started here through the
            // service. Otherwise the request goes to the visible TMPWPMainActivity via
            // IS_TURN_ON_VPN, and this receiver starts no service.
            if (!TMPWPApplication.isTMPWPMainInForeground) {
                String devicdId = PreferenceHelper.getInstance(context).uid();
                Log.d(TAG, "deviceId: " + devicdId);
                notiManager.cancel(784);
                Intent vpnIntent = new Intent(context, YamatoCloudVpnService.class);

                Bundle vpnBundle = new Bundle();
                // The gateway starts as the default yamato_vpn string and is swapped for a
                // regional one only when getConsumerReleaseType() returns 0.
                String vpnGateWay = context.getResources().getString(R.string.yamato_vpn);
                if (GlobalConstraints.getConsumerReleaseType() == 0) {
                    // Matching is a substring test on the whole uppercased locale, checked in
                    // order AU, NZ, then SG or MY. For example, "en_AU" becomes "EN_AU" and picks
                    // yamato_vpn_au, "ms_MY" picks yamato_vpn_sg, and "fr_FR" keeps the default.
                    String locale = context.getResources().getConfiguration().locale.toString();
                    if (locale.toUpperCase().contains("AU")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_au);
                        Log.e(TAG, "go AU VPN");
                    } else if (locale.toUpperCase().contains("NZ")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_nz);
                        Log.e(TAG, "go NZ VPN");
                    } else if (locale.toUpperCase().contains("SG") || locale.toUpperCase().contains("MY")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_sg);
                        Log.e(TAG, "go SG VPN");
                    }
                }
                // The service gets command code 2 under the INTENT key, the chosen gateway,
                // YamatoVpnTaskImpl.p12Pwd, the fixed name "VPN" and the PreferenceHelper uid. The
                // same five keys are built identically in the other two VPN-starting branches.
                vpnBundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
                vpnBundle.putString("KEY_VPN_GATEWAY", vpnGateWay);
                vpnBundle.putString("KEY_VPN_CERT_P12_PWD", YamatoVpnTaskImpl.p12Pwd);
                vpnBundle.putString("KEY_VPN_NAME", "VPN");
                vpnBundle.putString("KEY_VPN_DEVICE_ID", devicdId);
                vpnIntent.putExtras(vpnBundle);
                context.startService(vpnIntent);
            }else {
                notiManager.cancel(784);
                // A fresh intent replaces appIntent here, so nothing set on the earlier one
                // carries over.
                appIntent = new Intent(context, TMPWPMainActivity.class);
                // setFlags overwrites all flags and addFlags then ORs NEW_TASK in, so this order
                // must be kept. REORDER_TO_FRONT brings an existing activity instance forward, and
                // NEW_TASK is required when an activity is started from a receiver's non-activity
                // context.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                appIntent.putExtra("IS_TURN_ON_VPN", true);
                appIntent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
                appIntent.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
                appIntent.putExtra("WIFI_DETAIL_AUTH_TYPE", authType);


                context.startActivity(appIntent);
            }
        }else if(strAction.equals("BSSID_EVENT")) {
            // The notification is cancelled even when the network data checked below is
            // incomplete.
            notiManager.cancel(784);

            // The trust-list step needs both ssid and bssid; if either is missing, the activity is
            // still opened with the null values.
            if( (bssid != null) && (ssid != null)) {
                SSIDManager.WiFiInfoObject tmpObj = new SSIDManager.WiFiInfoObject();
                tmpObj.ssid = ssid;
                tmpObj.bssid = bssid;
                tmpObj.authType = authType;
                SSIDManager manager = new SSIDManager(context);

                // The network is added as trusted only when neither list reports it, so an
                // untrusted network is not also made trusted. The AddToTrustList event is sent
                // only when an entry is actually added.
                if (!manager.isSSIDExistInTrustList(tmpObj) && !manager.isSSIDExistInUntrustList(tmpObj)) {
                    manager.addTrustSSID(tmpObj);
                    Bundle bundle = new Bundle();
                    bundle.putString("item", "AddToTrustList");
                    bundle.putString("result", "Success");
                    bundle.putString("ssid", tmpObj.ssid);
                    bundle.putString("bssid", tmpObj.bssid);
                    if (tmpObj.authType == 50) {
                        bundle.putString("isSecure", "0");
                    }else {
                        bundle.putString("isSecure", "1");
                    }
                    EventHelper.getInstanse().sendEvent("EV_Notification", bundle);
                }
            }

            // appIntent here is still the one made at the top, so only these flags and extras are
            // set on it.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // IS_ADD_BSSID marks this launch as coming from the add-network action and travels
            // with the same three network extras.
            appIntent.putExtra("IS_ADD_BSSID", true);
            appIntent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
            appIntent.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
            appIntent.putExtra("WIFI_DETAIL_AUTH_TYPE", authType);

            context.startActivity(appIntent);
        }else if(strAction.equals("OPEN_APP_EVENT")) {

            // The OPEN_APP, permission, survey and ASK branches share one shape: a
            // TapNotificationView event, clearing one-time protection, cancelling the
            // notification, then opening the main activity with IS_ASK and the network extras.
            Bundle bundle = new Bundle();
            bundle.putString("item", "TapNotificationView");
            EventHelper.getInstanse().sendEvent("EV_Notification", bundle);

            Log.d(TAG, "do notification_action_open_app");
            // One-time protection is switched off with an empty SSID and BSSID before the activity
            // opens, so the stored state is already cleared when it starts.
            TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");

            notiManager.cancel(784);

            appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("IS_ASK", false);

            appIntent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
            appIntent.putExtra("WIFI_DETAIL_STATE_SSID",  ssid);
            appIntent.putExtra("WIFI_DETAIL_AUTH_TYPE",  authType);

            context.startActivity(appIntent);
        }else if(strAction.equals("OPEN_APP_PERMISSION_EVENT")) {

            Bundle bundle = new Bundle();
            bundle.putString("item", "TapNotificationView");
            EventHelper.getInstanse().sendEvent("EV_Notification", bundle);

            Log.d(TAG, "do notification_action_open_app_for_permission");
            TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");

            // Unlike its sibling branches, this one cancels notification 785 rather than 784.
            notiManager.cancel(785);

            appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("IS_ASK", false);

            appIntent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
            appIntent.putExtra("WIFI_DETAIL_STATE_SSID",  ssid);
            appIntent.putExtra("WIFI_DETAIL_AUTH_TYPE",  authType);
            // Apart from the cancelled id, NEED_SHOW_PERMISSION is the only difference from
            // OPEN_APP_EVENT's launch.
            appIntent.putExtra("NEED_SHOW_PERMISSION", true);

            context.startActivity(appIntent);
        }else if(strAction.equals("OPEN_APP_SURVEY_EVENT")) {

            Bundle bundle = new Bundle();
            bundle.putString("item", "TapNotificationView");
            EventHelper.getInstanse().sendEvent("EV_Notification", bundle);
            // The survey variant sends a separate ClickNotification survey event on top of the
            // usual tap event.
            EventHelper.getInstanse().sendSurveyEvent("ClickNotification");

            Log.d(TAG, "do notification_action_open_app_for_survey");
            TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");

            notiManager.cancel(784);

            appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("IS_ASK", false);

            appIntent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
            appIntent.putExtra("WIFI_DETAIL_STATE_SSID",  ssid);
            appIntent.putExtra("WIFI_DETAIL_AUTH_TYPE",  authType);

            context.startActivity(appIntent);
        }else if(strAction.equals("ASK_EVENT")) {

            Bundle bundle = new Bundle();
            bundle.putString("item", "TapNotificationView");
            EventHelper.getInstanse().sendEvent("EV_Notification", bundle);

            Log.d(TAG, "do notification_action_open_app_ask");
            TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");

            notiManager.cancel(784);

            appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // IS_ASK set to true is the only thing that separates this launch from
            // OPEN_APP_EVENT's.
            appIntent.putExtra("IS_ASK", true);

            appIntent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
            appIntent.putExtra("WIFI_DETAIL_STATE_SSID",  ssid);
            appIntent.putExtra("WIFI_DETAIL_AUTH_TYPE",  authType);

            context.startActivity(appIntent);
        }else if(strAction.equals("notification_always_on_vpn_ask_yes")) {
            Log.d(TAG, "do notification_action_always_on_vpn_ask_yes");;
            notiManager.cancel(784);
            // The stored first-connect SSID is reset to an empty string in both the yes and the no
            // branches.
            PreferenceHelper.getInstance(context).setLastFirstConnectSSIDForNotification("");

            SSIDManager.WiFiInfoObject tmpObj = new SSIDManager.WiFiInfoObject();
            tmpObj.ssid = ssid;
            tmpObj.bssid = bssid;
            tmpObj.authType = authType;
            SSIDManager manager = new SSIDManager(context);

            // The entry is added only when isSSIDExistInUntrustList returns false; the trust list
            // is not consulted here.
            if (!manager.isSSIDExistInUntrustList(tmpObj)) {
                manager.addUntrustSSID(tmpObj);
            }

            // From here the flow matches VPN_EVENT's split between starting the service and
            // handing off to the activity, but no EnableOneTimeVPN event is sent for this action.
            if (!TMPWPApplication.isTMPWPMainInForeground) {
                String devicdId = PreferenceHelper.getInstance(context).uid();
                Log.d(TAG, "deviceId: " + devicdId);
                notiManager.cancel(784);
                Intent vpnIntent = new Intent(context, YamatoCloudVpnService.class);

                Bundle vpnBundle = new Bundle();
                String vpnGateWay = context.getResources().getString(R.string.yamato_vpn);
                if (GlobalConstraints.getConsumerReleaseType() == 0) {
                    String locale = context.getResources().getConfiguration().locale.toString();
                    if(locale.toUpperCase().contains("AU")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_au);
                        Log.e(TAG,"go AU VPN");
                    } else if(locale.toUpperCase().contains("NZ")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_nz);
                        Log.e(TAG,"go NZ VPN");
                    } else if(locale.toUpperCase().contains("SG") || locale.toUpperCase().contains("MY")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_sg);
                        Log.e(TAG,"go SG VPN");
                    }
                }
                vpnBundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
                vpnBundle.putString("KEY_VPN_GATEWAY", vpnGateWay);
                vpnBundle.putString("KEY_VPN_CERT_P12_PWD", YamatoVpnTaskImpl.p12Pwd);
                vpnBundle.putString("KEY_VPN_NAME", "VPN");
                vpnBundle.putString("KEY_VPN_DEVICE_ID", devicdId);
                vpnIntent.putExtras(vpnBundle);
                context.startService(vpnIntent);
            }else {
                notiManager.cancel(784);
               // The foreground path builds its own intent and leaves the top-level appIntent
               // unused in this branch.
               Intent intent_tmpwp = new Intent(context, TMPWPMainActivity.class);
               intent_tmpwp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
               intent_tmpwp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

               intent_tmpwp.putExtra("IS_TURN_ON_VPN", true);
               intent_tmpwp.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
               intent_tmpwp.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
               intent_tmpwp.putExtra("WIFI_DETAIL_AUTH_TYPE", authType);

               context.startActivity(intent_tmpwp);
            }
        }else if(strAction.equals("notification_always_on_vpn_ask_no")) {
            Log.d(TAG, "do notification_action_always_on_vpn_ask_no");
            // Declining only resets the stored first-connect SSID and dismisses the notification;
            // no list or VPN change is made.
            PreferenceHelper.getInstance(context).setLastFirstConnectSSIDForNotification("");
            notiManager.cancel(784);
        }else if(strAction.equals("notification_action_show_vpn_always_on_dialog")) {
            Log.d(TAG, "do notification_action_show_vpn_always_on_dialog");;
            // open the main screen and let it show the always-on VPN dialog
            Intent intent_tmpwp = new Intent(context, TMPWPMainActivity.class);
            // The three network extras and the EXTRA_OPTION_SHOW_VPN_ALWAYS_ON_DIALOG flag are set
            // before the launch flags; this branch cancels no notification.
            intent_tmpwp.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
            intent_tmpwp.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
            intent_tmpwp.putExtra("WIFI_DETAIL_AUTH_TYPE", authType);
            intent_tmpwp.putExtra("EXTRA_OPTION_SHOW_VPN_ALWAYS_ON_DIALOG", true);
            intent_tmpwp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent_tmpwp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent_tmpwp);
        }else if(strAction.equals("notification_action_go_to_network_setting")) {
            Log.d(TAG, "do notification_action_go_to_network_setting");;

            notiManager.cancel(784);

            // ACTION_WIRELESS_SETTINGS opens the system wireless settings screen, and NEW_TASK is
            // needed because the start comes from a receiver context.
            Intent settingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        }else if(strAction.equals("notification_action_turn_on_vpn_without_open_app")) {
            Log.d(TAG, "do notification_action_turn_on_vpn_without_open_app");;

            notiManager.cancel(784);

            // This action repeats VPN_EVENT's logic step for step: the EnableOneTimeVPN event,
            // then either the service start or the activity hand-off.
            Bundle bundle = new Bundle();
            bundle.putString("item", "EnableOneTimeVPN");
            bundle.putString("result", "Success");
            bundle.putString("ssid", ssid);
            bundle.putString("bssid", bssid);
            if (authType == 50) {
                bundle.putString("isSecure", "0");
            }else {
                bundle.putString("isSecure", "1");
            }
            EventHelper.getInstanse().sendEvent("EV_Notification", bundle);

            // Even for this action, a foreground main screen receives IS_TURN_ON_VPN rather than
            // the service being started here.
            if (!TMPWPApplication.isTMPWPMainInForeground) {
                String devicdId = PreferenceHelper.getInstance(context).uid();
                Log.d(TAG, "deviceId: " + devicdId);
                notiManager.cancel(784);
                Intent vpnIntent = new Intent(context, YamatoCloudVpnService.class);

                Bundle vpnBundle = new Bundle();
                String vpnGateWay = context.getResources().getString(R.string.yamato_vpn);
                if (GlobalConstraints.getConsumerReleaseType() == 0) {
                    String locale = context.getResources().getConfiguration().locale.toString();
                    if (locale.toUpperCase().contains("AU")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_au);
                        Log.e(TAG, "go AU VPN");
                    } else if (locale.toUpperCase().contains("NZ")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_nz);
                        Log.e(TAG, "go NZ VPN");
                    } else if (locale.toUpperCase().contains("SG") || locale.toUpperCase().contains("MY")) {
                        vpnGateWay = context.getResources().getString(R.string.yamato_vpn_sg);
                        Log.e(TAG, "go SG VPN");
                    }
                }
                vpnBundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
                vpnBundle.putString("KEY_VPN_GATEWAY", vpnGateWay);
                vpnBundle.putString("KEY_VPN_CERT_P12_PWD", YamatoVpnTaskImpl.p12Pwd);
                vpnBundle.putString("KEY_VPN_NAME", "VPN");
                vpnBundle.putString("KEY_VPN_DEVICE_ID", devicdId);
                vpnIntent.putExtras(vpnBundle);
                context.startService(vpnIntent);
            }else {
                notiManager.cancel(784);
                Intent intent_tmpwp = new Intent(context, TMPWPMainActivity.class);
                intent_tmpwp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent_tmpwp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent_tmpwp.putExtra("IS_TURN_ON_VPN", true);
                intent_tmpwp.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
                intent_tmpwp.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
                intent_tmpwp.putExtra("WIFI_DETAIL_AUTH_TYPE", authType);

                context.startActivity(intent_tmpwp);
            }
        }
        else {
            // Unrecognised actions are only logged and change nothing.
            Log.d(TAG, "do nothing");
        }
    }
}
