/*
 * Receives per-package traffic broadcasts, works out the current network, and adds each amount to
 * TrafficHelper's Wi-Fi or mobile totals. A HandlerThread started in onCreate runs checkAction 30
 * seconds after start and then every 20 seconds; each pass compares a package's aggregated total
 * with a quota and alert type stored in the "DATA" preferences. Type 1 shows a notification once;
 * type 2 also broadcasts a block request that PackagePolicyService turns into a VPN rule.
 * onDestroy unregisters the receiver and quits the thread's looper.
 */
package com.pelsavio.vpn.demo.datausage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataUsageService extends Service {
    /**
     * Values returned by getNetWorkType; only WIFI and 3G lead to recorded traffic.
     */
    public static final int NETWORKTYPE_INVALID = 0;
    public static final int NETWORKTYPE_WAP = 1;
    public static final int NETWORKTYPE_2G = 2;
    public static final int NETWORKTYPE_3G = 3;
    public static final int NETWORKTYPE_WIFI = 4;

    /**
     * Preferences file holding quotas under the package name and alert types under the package
     * name plus "_type".
     */
    private static final String data = "DATA";

    /**
     * Alert types read from preferences; 2 is also the policy type that PackagePolicyService acts
     * on.
     */
    private static final int ALERT_TYPE_OVER_QUOTA_NOTIFICATION = 1;
    private static final int ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION = 2;

    private SharedPreferences settings;

    /**
     * Bound to the HandlerThread's looper in runLooper, so checkAction runs off the main thread.
     */
    Handler mHandler = null;
    static final int START = 0;
    static final int LOOPER = 1;
    private DataUsageReceiver dataUsageRecv;

    @Override
    public void onCreate() {
        super.onCreate();

        dataUsageRecv = new DataUsageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PackageDataUsageInfo.ACTION_DATA_TRAFFIC);
        // Not exported, so broadcasts from other apps do not reach it; PackageDataUsageInfo.update
        // addresses its intent to this app.
        ContextCompat.registerReceiver(this, dataUsageRecv, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        runLooper();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(dataUsageRecv);
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
    }

    private class DataUsageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // Monitor data usage
            int networkType = getNetWorkType(context);
            if (action.equals(PackageDataUsageInfo.ACTION_DATA_TRAFFIC)) {
                String pkgName = intent
                        .getStringExtra(PackageDataUsageInfo.KEY_TRAFFIC_PACKAGE);
                // Missing extras read as 0, so a broadcast without a size adds nothing.
                int currentSize = intent
                        .getIntExtra(PackageDataUsageInfo.KEY_TRAFFIC_USED, 0);
                int type = intent.getIntExtra(PackageDataUsageInfo.KEY_TRAFFIC_TYPE, 0);
                int trafficUid = intent.getIntExtra(PackageDataUsageInfo.KEY_TRAFFIC_PKG_UID, 0);
                Log.d("POC_UI", "Recv PKG:" + pkgName + " used:" + currentSize + " network type:" + networkType);

                // WAP, 2G and no-network broadcasts are dropped. Since isFastMobileNetwork counts
                // LTE as fast, LTE traffic goes to the mobile totals.
                if (networkType == NETWORKTYPE_WIFI) {
                    TrafficHelper.getInstance(context).updateWifi(trafficUid, pkgName, currentSize);
                } else if (networkType == NETWORKTYPE_3G) {
                    TrafficHelper.getInstance(context).updateMobile(trafficUid, pkgName, currentSize);
                }
            }

        }

    }

    /**
     * Returns WIFI for a connected Wi-Fi network. A connected mobile network with a default proxy
     * host is WAP; without one it is 3G when the radio type is fast and 2G otherwise. Any other
     * connected type, and no connection, give INVALID. Example: connected over LTE with no proxy
     * gives NETWORKTYPE_3G.
     */
    public static int getNetWorkType(Context mContext) {
        int mNetWorkType = NETWORKTYPE_INVALID;

        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            String type = networkInfo.getTypeName();

            if (type.equalsIgnoreCase("WIFI")) {
                mNetWorkType = NETWORKTYPE_WIFI;
            } else if (type.equalsIgnoreCase("MOBILE")) {
                String proxyHost = Proxy.getDefaultHost();
                mNetWorkType = TextUtils.isEmpty(proxyHost) ? (isFastMobileNetwork(mContext) ? NETWORKTYPE_3G
                        : NETWORKTYPE_2G)
                        : NETWORKTYPE_WAP;
            }
        } else {
            mNetWorkType = NETWORKTYPE_INVALID;
        }

        return mNetWorkType;
    }

    /**
     * Maps the telephony network type code to fast or slow; any code not listed counts as slow.
     */
    private static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case 7
            : // NETWORK_TYPE_1xRTT
            case 4
            : // NETWORK_TYPE_CDMA
            case 2
            : // NETWORK_TYPE_EDGE
                return false;
            case 14
            : // NETWORK_TYPE_EHRPD
            case 5
            : // NETWORK_TYPE_EVDO_0
            case 6
            : // NETWORK_TYPE_EVDO_A
            case 12
            : // NETWORK_TYPE_EVDO_B
            case 9
            : // NETWORK_TYPE_HSUPA
            case 10
            : // NETWORK_TYPE_HSPA
            case 8
            : // NETWORK_TYPE_HSDPA
            case 15
            : // NETWORK_TYPE_HSPAP
            case 3
            : // NETWORK_TYPE_UMTS
                return true;
            case 13
            : // NETWORK_TYPE_LTE
                return true;
            case 0
            : // NETWORK_TYPE_UNKNOWN
            default:
                return false;
        }
    }

    /**
     * START schedules the first LOOPER 30 seconds later; each checkAction pass then schedules the
     * next, so passes repeat every 20 seconds until onDestroy removes the pending messages.
     */
    private void runLooper() {
        HandlerThread handlerThread = new HandlerThread(
                "HandlerThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START:
                        sendEmptyMessageDelayed(LOOPER, 30 * 1000L);
                        break;

                    case LOOPER:
                        checkAction();
                        break;
                }
            }
        };

        mHandler.sendEmptyMessage(START);
    }

    /**
     * Returns 0 when no type is stored, which makes checkAction only log the package.
     */
    public int readType(String pkg) {
        settings = getSharedPreferences(data,
                Context.MODE_PRIVATE);

        return settings.getInt(pkg + "_type", 0);
    }

    /**
     * Returns 0 when no quota is stored, so any recorded traffic exceeds it.
     */
    public long readQuota(String pkg) {
        settings = getSharedPreferences(data,
                Context.MODE_PRIVATE);

        return settings.getLong(pkg, 0);
    }

    /**
     * The notify map holds 0 until a package has been alerted and 1 afterwards, so each package is
     * alerted at most once while that entry stays 1. Example with type 1 and quota 1000: a total
     * of 1200 with flag 0 shows the notification and sets the flag; a later total of 5000 does
     * nothing.
     */
    private void checkAction() {
        Log.d("DETAIL", "checkAction");
        ConcurrentHashMap<String, TrafficData> mapper = TrafficHelper.getInstance(getApplicationContext()).getAggreateMapper();
        Log.d("DETAIL", "mapper size: " + mapper.size());

        HashMap<String, Integer> created = TrafficHelper.getInstance(getApplicationContext()).getNotifyMapper();
        Set<String> s = mapper.keySet();

        long quota = 0;
        for (String key : s) {
            // New packages get flag 0 here so the later get(key).intValue() calls find a value.
            if (!created.containsKey(key)) {
                created.put(key, 0);
            }
            Log.d("DETAIL", "key:" + key);
            TrafficData trafficData = mapper.get(key);

            int type = readType(key);
            if (type == ALERT_TYPE_OVER_QUOTA_NOTIFICATION) {

                //get quota
                Log.d("DETAIL", "get pkg: " + key + " curr usage:" + trafficData.currentTotal);

                quota = readQuota(key);

                if (trafficData.currentTotal > quota && created.get(key).intValue() == 0) {
                    Log.e("MAPPER", " over quota notification");
                    alert(key, ALERT_TYPE_OVER_QUOTA_NOTIFICATION);
                    created.put(key, 1);
                }
            } else if (type == ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION) {             //get quota
                quota = readQuota(key);
                // For type 2 the quota test comes before the flag test, so once over quota the
                // block message is logged on every pass, but the alert and policy broadcast go out
                // only once.
                if (trafficData.currentTotal > quota) {
                    Log.e("MAPPER", " over quota send block policy");
                    if (created.get(key).intValue() == 0) {
                        alert(key, ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION);
                        //send block policy
                        Intent intent = new Intent(
                                PackageDataUsageInfo.ACTION_PACKAGE_POLICY);
                        intent.putExtra(
                                PackageDataUsageInfo.KEY_TRAFFIC_PACKAGE,
                                key);
                        intent.putExtra(
                                PackageDataUsageInfo.KEY_PACKAGE_POLICY_TYPE,
                                type);
                        intent.putExtra(
                                PackageDataUsageInfo.KEY_TRAFFIC_PKG_UID,
                                trafficData.uid);
                        intent.setPackage(getPackageName());
                        getApplicationContext().sendBroadcast(intent);

                        created.put(key, 1);
                    }
                } else {
                    Log.d("MAPPER", " NOT over quota");
                }
            } else {
                Log.d("MAPPER", "policy type:" + type);
            }
        }

        // The next pass is scheduled only after this one ends, so passes never overlap on the
        // handler thread.
        mHandler.sendEmptyMessageDelayed(LOOPER, 20 * 1000L);

    }

    /**
     * Tapping the notification starts this service again. The fixed id 1 means each alert replaces
     * the previous one, whatever the package. Creating an existing channel id again does not add a
     * second channel.
     */
    private void alert(String pkg, int type) {
        Intent intent = new Intent(getApplicationContext(),
                DataUsageService.class);
        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "data_usage";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager channelManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(new NotificationChannel(channelId,
                    "Data usage", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder n = new NotificationCompat.Builder(
                getApplicationContext(), channelId);

        String title = "You have already exceed the quota usage on " + pkg;
        String tickerText = "Over Quota Notification";

        if (type == ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION) {
            tickerText = "Over Quota Block notification";
            title = "Your traffic is blocked";
        }

        // The second setDefaults replaces the first, leaving only sound and lights.
        n.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.data_saver)
                .setTicker(tickerText)
                .setContentTitle("Policy Notification")
                .setContentText(title)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pIntent)
                .setContentInfo("Info");


        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(1, n.build());
    }
}
