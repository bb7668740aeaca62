/*
 * Runs a foreground service that watches connectivity changes and republishes them as a broadcast
 * to this app only, carrying the network kind, a connected flag and, for Wi-Fi, the SSID, BSSID
 * and a security code. The static start method stores notification texts from a Bundle and starts
 * the service. onCreate posts the notification, builds an RxJava stream whose source is a
 * BroadcastReceiver for the system connectivity action, and registers that receiver. On Android
 * 6.0 and later each throttled event snapshots the active network and broadcasts only when that
 * snapshot or the Wi-Fi identity differs from the one kept in instance fields. The static
 * isRunning flag, set in onCreate and cleared in onDestroy, gates start and stop.
 */
package com.pelsavio.vpn.cloud.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.Log;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WiFiStateService extends Service {

    /**
     * Notification texts copied from the start Bundle. They are static because start runs before
     * the service instance exists, and onCreate reads them when it builds the notification. Any of
     * them is null if the Bundle lacks its key.
     */
    private static String mNotifyTitle;
    private static String mNotifyContent;
    private static String mNotifyPermsName;
    private static final String TAG = "WiFiStateService";
    /**
     * Set by initManager in onCreate and read by the static helpers, so sendConnectivityBroadcast
     * needs onCreate to have run first.
     */
    private static ConnectivityManager connManager;
    private static WifiManager wifiManager;
    private static final String NOTIFICATION_CHANNEL_ID = "service_channel";
    private static final String APP_SERVICE = "Application Service";
    private static final int NOTIFICATION_ID = 1;
    /**
     * True from onCreate until onDestroy. start and stop check it so the service is not started
     * twice and stopService is not sent when nothing is running.
     */
    private static Boolean isRunning = false;
    /**
     * Bridges the system connectivity broadcast into the Rx stream. Each matching intent becomes
     * one emission of the receive time in milliseconds, which the subscriber uses only as a
     * trigger to re-read the current network.
     */
    private static class WifiBroadcastReceiver extends BroadcastReceiver {

        private final ObservableEmitter<Long> emitter;

        public WifiBroadcastReceiver(ObservableEmitter<Long> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // This action string equals the one registered in onCreate, so any other intent is
            // ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                long receivedTimeMS = System.currentTimeMillis();
                Log.v(TAG, "onReceive: " + receivedTimeMS);
                emitter.onNext(receivedTimeMS);
            }
        }
    }

    /**
     * Watcher driven by ConnectivityManager callbacks. It remembers the last transport it
     * reported, so it broadcasts once per switch to a validated Wi-Fi or cellular network rather
     * than on every capability update.
     */
    private static class NetworkCallback extends ConnectivityManager.NetworkCallback {

        private final Context context;
        /**
         * Starts at -1, which matches neither transport, so the first validated network is always
         * reported. onLost sets it to NETWORK_DISCONNECTED for the same effect after a loss.
         */
        private int networkType = -1;

        public NetworkCallback(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            Log.d(TAG, "onAvailable: " + network);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.d(TAG, "onLost: " + network);

            networkType = NETWORK_DISCONNECTED;
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.d(TAG, "onCapabilitiesChanged: " + networkCapabilities);

            // Only validated networks count. The transport constants passed on have the same
            // values as ConnectivityManager.TYPE_WIFI and TYPE_MOBILE, which are what
            // sendConnectivityBroadcast tests.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (networkType != NetworkCapabilities.TRANSPORT_WIFI) {
                        sendConnectivityBroadcast(context, true, NetworkCapabilities.TRANSPORT_WIFI);
                        networkType = NetworkCapabilities.TRANSPORT_WIFI;
                    }
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    if (networkType != NetworkCapabilities.TRANSPORT_CELLULAR) {
                        sendConnectivityBroadcast(context, true, NetworkCapabilities.TRANSPORT_CELLULAR);
                        networkType = NetworkCapabilities.TRANSPORT_CELLULAR;
                    }
                }
            }
        }
    }

    /**
     * Label-to-constant tables that decide which capabilities and transports go into each
     * snapshot. getNewCapabilities and getNewTransport iterate their keys, so adding an entry here
     * widens what counts as a change.
     */
    private static final Map<String, Integer> CAPABILITIES = new ArrayMap<>();
    private static final Map<String, Integer> TRANSPORT = new ArrayMap<>();
    static {
        CAPABILITIES.put("internet", NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The validated capability is added only on API 23 and later, so on older releases the
        // capability snapshots carry just the internet entry.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            CAPABILITIES.put("valid", NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        TRANSPORT.put("wifi", NetworkCapabilities.TRANSPORT_WIFI);
        TRANSPORT.put("cellular", NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Set before anything below can fail, so stop still works if the foreground start is
        // skipped.
        isRunning = true;
        initManager(this);

        // Allows two attempts at creating the notification channel. A null result leaves the
        // service running without startForeground, and that is only logged.
        Notification serviceSpaceNotification = createNotification(2);
        if (serviceSpaceNotification != null) {
            // From Android 10 the three-argument form declares the foreground service type. Older
            // releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, serviceSpaceNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, serviceSpaceNotification);
            }
        } else {
            Log.d(TAG, "notification is null, fail to start foreground service");
        }

        // The create lambda runs synchronously during subscribe, so broadcastReceiver is already
        // assigned when registerReceiver runs below; registering before this statement would leave
        // no receiver to register. throttleLast keeps only the newest receive time in each
        // two-second window, so a burst of broadcasts during a network switch collapses into one
        // re-check, delivered on RxJava's computation scheduler.
        disposable = Observable.<Long>create(emitter -> {
                    broadcastReceiver = new WifiBroadcastReceiver(emitter);
                })
                .throttleLast(2, TimeUnit.SECONDS)
                .subscribe(timestamp -> {
                    // The timestamp is only logged. The network state is read fresh here, so a
                    // delayed emission still reflects the network at processing time.
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    Log.d(TAG, "[CONNECTIVITY_ACTION] " + timestamp + " " + networkInfo);

                    // Before Android 6.0 getActiveNetwork is unavailable. The legacy NetworkInfo
                    // type (TYPE_WIFI or TYPE_MOBILE) is passed straight through, every throttled
                    // event broadcasts without change detection, and no active network is sent as
                    // disconnected (-1).
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // for below 6.0
                        if (networkInfo != null) {
                            sendConnectivityBroadcast(this, networkInfo.isConnected(), networkInfo.getType());
                        } else {
                            sendConnectivityBroadcast(this, false, -1);
                        }
                    } else {
                        Network network = connManager.getActiveNetwork(); // API 23
                        if (network != null) {
                            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network); // API 21
                            if (networkCapabilities != null) {
                                Log.v(TAG, "NetworkCapabilities: " + networkCapabilities);
                            }
                            // Snapshots that are compared with the last reported ones. The fields
                            // start empty and a capability map always has one entry per
                            // CAPABILITIES key, so the first event with an active network always
                            // counts as changed.
                            Map<String, Boolean> newCapabilities = getNewCapabilities(networkCapabilities);
                            Set<String> newTransports = getNewTransport(networkCapabilities);
                            String ssid = "";
                            String bssid = "";

                            // SSID and BSSID are read only on Wi-Fi and stay empty otherwise,
                            // matching what the stored values are reset to when Wi-Fi goes away.
                            if (newTransports.contains("wifi")) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    ssid = wifiInfo.getSSID();
                                    bssid = wifiInfo.getBSSID();
                                }
                            }
                            // All three flags are computed before any field is updated, so each
                            // one compares against the previous report. Example: moving from Wi-Fi
                            // to mobile data gives newTransports [cellular] against [wifi], so
                            // isTransportChanged is true, isWifiChanged is false and the stored
                            // SSID and BSSID are cleared.
                            boolean isTransportChanged = !newTransports.equals(currentTransports);
                            boolean isCapabilitiesChanged = !newCapabilities.equals(currentCapabilities);
                            boolean isWifiChanged = newTransports.contains("wifi") && (!TextUtils.equals(ssid, currentSSID) || !TextUtils.equals(bssid, currentBSSID));

                            if (isTransportChanged) {
                                Log.d(TAG, "transport changed: " + newTransports); // transport changed: [wifi]
                                currentTransports = newTransports;

                                if (!newTransports.contains("wifi")) {
                                    currentBSSID = "";
                                    currentSSID = "";
                                }
                            }

                            if (isCapabilitiesChanged) {
                                Log.d(TAG, "capabilities changed: " + newCapabilities);
                                currentCapabilities = newCapabilities;
                            }

                            if (isWifiChanged) {
                                Log.d(TAG, "wifi changed: " + ssid);
                                currentSSID = ssid;
                                currentBSSID = bssid;
                            }

                            // One broadcast covers any combination of changes. Wi-Fi wins when
                            // both transports are present. A network with neither transport sends
                            // type -1, which sendConnectivityBroadcast reports as disconnected.
                            // The connected flag still comes from the legacy NetworkInfo.
                            if (isTransportChanged || isCapabilitiesChanged || isWifiChanged) {
                                int type = -1;
                                if (currentTransports.contains("wifi")) {
                                    type = ConnectivityManager.TYPE_WIFI;
                                } else if (currentTransports.contains("cellular")) {
                                    type = ConnectivityManager.TYPE_MOBILE;
                                }
                                sendConnectivityBroadcast(this, networkInfo != null && networkInfo.isConnected(), type);
                            }
                        } else {
                            // With no active network, the stored state resets to the all-false and
                            // empty snapshots so the next network is seen as a change. A
                            // disconnect is broadcast on every such event, not only the first.
                            currentCapabilities = getNewCapabilities(null);
                            currentTransports = getNewTransport(null);
                            currentSSID = "";
                            currentBSSID = "";
                            sendConnectivityBroadcast(this, false, -1);
                        }
                    }
                }, throwable -> { // on error
                    // After the error is logged the stream has ended. The receiver stays
                    // registered, but its emissions are no longer handled.
                    Log.e(TAG, "Error received: " + throwable.getMessage(), throwable);
                });

        // android.net.conn.CONNECTIVITY_CHANGE
        IntentFilter filter = new IntentFilter();
        // Same action as ConnectivityManager.CONNECTIVITY_ACTION, which the receiver checks for.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Builds the foreground notification, or returns null when the NotificationManager is missing
     * or the channel cannot be made. On Android 8.0 and later the channel is created at most
     * maxAttempts times, and creation is skipped if the channel already exists. An exception on
     * the last attempt returns null. channelCreated stays false after the loop only when
     * maxAttempts is zero or less, because then no attempt runs.
     */
    private Notification createNotification(int maxAttempts) {
        // Tapping the notification opens the app's launch activity. From Android 11 the
        // PendingIntent is immutable; earlier releases use FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R? PendingIntent.FLAG_IMMUTABLE: PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            Log.e(TAG, "NotificationManager is null");
            return null;
        }

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ico_notifi_5)
                .setContentTitle(mNotifyTitle)
                .setContentText(mNotifyContent)
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean channelCreated = false;
            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                try {
                    if (mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                        // The channel name falls back to APP_SERVICE when no name was passed. The
                        // channel has low importance and shows no badge.
                        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                (mNotifyPermsName != null ? mNotifyPermsName : APP_SERVICE), NotificationManager.IMPORTANCE_LOW);
                        channel.setShowBadge(false);
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    channelCreated = true;
                    break; // Break the loop if the channel is created successfully
                } catch (Exception e) {
                    Log.e(TAG, "Create notification channel failed, attempt " + (attempt + 1), e);
                    if (attempt == maxAttempts - 1) {
                        Log.e(TAG, "Failed to create notification channel after " + maxAttempts + " attempts");
                        return null;
                    }
                }
            }
            if (!channelCreated) {
                return null;
            }

            // On Android 8.0 and later the builder must name the channel. The other setters repeat
            // the earlier values and add the colour and badge icon style.
            builder.setSmallIcon(R.drawable.ico_notifi_5)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setColor(Color.parseColor("#EC2027"))
                    .setContentTitle(mNotifyTitle)
                    .setContentText(mNotifyContent)
                    .setContentIntent(contentIntent)
                    .setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        isRunning = false;
        // Stops event handling before the receiver is removed. Both objects exist only if onCreate
        // reached the lines that create them.
        disposable.dispose();
        unregisterReceiver(broadcastReceiver);
    }

    private Disposable disposable;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Last reported state, compared in the subscriber. It stays empty until the first event with
     * an active network.
     */
    private Map<String, Boolean> currentCapabilities = new ArrayMap<>();
    private Set<String> currentTransports = new ArraySet<>();
    private String currentSSID = "";
    private String currentBSSID = "";

    /**
     * The Wi-Fi manager is taken from the application context rather than from the service.
     */
    private static void initManager(Context context) {
        connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns a map with one entry per CAPABILITIES label, each false when networkCapabilities is
     * null, so any two snapshots can be compared with equals. Example: a validated internet
     * network on API 23 or later yields {internet=true, valid=true}.
     */
    private static Map<String, Boolean> getNewCapabilities(@Nullable NetworkCapabilities networkCapabilities) {
        Map<String, Boolean> newCapabilities = new ArrayMap<>();
        for (String capability: CAPABILITIES.keySet()) {
            newCapabilities.put(capability,
                    (networkCapabilities != null && networkCapabilities.hasCapability(CAPABILITIES.get(capability))));
        }
        return newCapabilities;
    }

    /**
     * Returns the labels of the TRANSPORT entries the network has. A null argument gives an empty
     * set.
     */
    private static Set<String> getNewTransport(@Nullable NetworkCapabilities networkCapabilities) {
        Set<String> newTransport = new ArraySet<>();

        if (networkCapabilities != null) {
            for (String transport: TRANSPORT.keySet()) {
                if (networkCapabilities.hasTransport(TRANSPORT.get(transport))) {
                    newTransport.add(transport);
                }
            }
        }

        return newTransport;
    }

    /**
     * The outgoing broadcast's action is TYPE_SINGLE. TYPE_WIFI and TYPE_MOBILE are extra keys
     * that hold the connected flag, and TYPE_CODE holds one of the network codes below.
     */
    private static final String TYPE_MOBILE = "com.pelsavio.vpn.cloud.NETWORK_MOBILE_CONNECTIVITY";
    private static final String TYPE_WIFI = "com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY";
    private static final String TYPE_SINGLE = "com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION";
    private static final String TYPE_CODE = "com.pelsavio.vpn.cloud.NETWORK_TYPE";
    private static final String EXTRA_AUTHENTICATION_TYPE = "WIFI_DETAIL_AUTH_TYPE";
    private static final String EXTRA_BSSID = "WIFI_DETAIL_STATE_BSSID";
    private static final String EXTRA_SSID = "WIFI_DETAIL_STATE_SSID";

    // Values sent in the TYPE_CODE extra
    private static final int NETWORK_CONNECTED_TYPE_WIFI = 1;
    private static final int NETWORK_CONNECTED_TYPE_CELLULAR = 2;
    private static final int NETWORK_DISCONNECTED = 3;

    // Values sent in the EXTRA_AUTHENTICATION_TYPE extra
    private static final int AUTH_TYPE_WIFI_UNKNOWN = 49;
    private static final int AUTH_TYPE_WIFI_NO_PASSWORD = 50;
    private static final int AUTH_TYPE_WIFI_WEP = 51;
    private static final int AUTH_TYPE_WIFI_WPA = 52;
    private static final int AUTH_TYPE_WIFI_WPA2 = 53;
    private static final int AUTH_TYPE_WIFI_EAP = 54;
    private static final int AUTH_TYPE_WIFI_WPA_WPA2 = 56;

    /**
     * Sends one broadcast with action TYPE_SINGLE, limited to this app's package. Type -1 means
     * disconnected. For Wi-Fi, TYPE_CODE is NETWORK_CONNECTED_TYPE_WIFI whatever the connected
     * flag, which travels in its own extra. Any other type sends the action with no extras. It
     * uses the static wifiManager, so initManager must have run.
     */
    private static void sendConnectivityBroadcast(Context context, boolean connectivity, int type) {
        Log.d(TAG, "sendConnectivityBroadcast: connectivity:" + connectivity + " type:" + type);

        Intent intent = new Intent(TYPE_SINGLE);
        intent.setPackage(context.getPackageName());
        if (type == ConnectivityManager.TYPE_WIFI) {
            intent.putExtra(TYPE_WIFI, connectivity);
            intent.putExtra(TYPE_CODE, NETWORK_CONNECTED_TYPE_WIFI);
            //add <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION"/>
            // and allow location permission
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String bssid;
            String info;
            // Without coarse location permission the SSID is sent as an empty string and no auth
            // type extra is added. The BSSID is sent either way.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                bssid = wifiInfo.getBSSID();
                info = wifiInfo.getSSID();
                // get auth type
                int type_auth = getWiFiAuthType(wifiManager, bssid);
                intent.putExtra(EXTRA_AUTHENTICATION_TYPE, type_auth);
            } else {
                bssid = wifiInfo.getBSSID();
                info = "";
            }
            intent.putExtra(EXTRA_BSSID, bssid);
            intent.putExtra(EXTRA_SSID, info);
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            intent.putExtra(TYPE_MOBILE, connectivity);
            intent.putExtra(TYPE_CODE, NETWORK_CONNECTED_TYPE_CELLULAR);
        } else if (type == -1) { // disconnected
            intent.putExtra(TYPE_CODE, NETWORK_DISCONNECTED);
        }

        context.sendBroadcast(intent);
    }

    /**
     * Finds the scan result whose BSSID matches and classifies its capabilities text without
     * regard to case. The order of the checks settles overlaps: WEP first, then WPA2, then WPA,
     * then EAP, else open. Examples: [WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS] contains WPA2 and WPA- and
     * gives AUTH_TYPE_WIFI_WPA_WPA2. [WPA2-PSK-CCMP][ESS] lacks WPA- and gives
     * AUTH_TYPE_WIFI_WPA2. [WPA2-EAP-CCMP] also gives WPA2, because EAP is tested only after WPA.
     * [ESS] gives no password.
     */
    private static int getWiFiAuthType(WifiManager wifiMgr, String bssid) {
        String capabilities;
        List<ScanResult> results = wifiMgr.getScanResults();
        // No scan list or no BSSID gives UNKNOWN. UNKNOWN is also returned when no scan result
        // matches.
        if (results == null || TextUtils.isEmpty(bssid)) {
            return AUTH_TYPE_WIFI_UNKNOWN;
        }
        for (ScanResult result : results) {
            if (TextUtils.equals(bssid, result.BSSID)) {
                capabilities = result.capabilities;
                if (capabilities.toUpperCase().contains("WEP")) {
                    Log.d(TAG,"Wifi WEP");
                    return AUTH_TYPE_WIFI_WEP;
                } else {
                    if (capabilities.toUpperCase().contains("WPA2")) {
                        if (capabilities.toUpperCase().contains("WPA-")) {
                            Log.d(TAG,"Wifi WPA-WPA2");
                            return AUTH_TYPE_WIFI_WPA_WPA2;
                        } else {
                            Log.d(TAG,"Wifi WAP2");
                            return AUTH_TYPE_WIFI_WPA2;
                        }
                    } else if (capabilities.toUpperCase().contains("WPA")) {
                        Log.d(TAG,"Wifi WAP");
                        return AUTH_TYPE_WIFI_WPA;
                    } else if (capabilities.toUpperCase().contains("EAP")) {
                        Log.d(TAG,"Wifi EAP");
                        return AUTH_TYPE_WIFI_EAP;
                    } else {
                        Log.d(TAG,"Wifi NO PWD");
                        return AUTH_TYPE_WIFI_NO_PASSWORD;
                    }
                }
            }
        }
        return AUTH_TYPE_WIFI_UNKNOWN;
    }



    /**
     * Copies the notification texts from the Bundle into static fields, then starts the service in
     * the foreground. A missing key leaves its text null. Any exception, such as from a null
     * bundle, is caught and logged, so the caller never sees it.
     */
    public static void start(Context context, Bundle bundle) {
        try {
            if (!isRunning) {
                Log.d(TAG, "starting fgs " + TAG);
                mNotifyTitle = bundle.getString("NOTIFY_TITLE");
                mNotifyContent = bundle.getString("NOTIFY_CONTENT");
                mNotifyPermsName = bundle.getString("NOTIFY_PERMS_NAME");
                Intent serviceIntent = new Intent(context, WiFiStateService.class);
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                Log.d(TAG, "fgs " + TAG + " is already running");
            }
        } catch (Exception exception) {
            Log.e(TAG, "fail to start fgs " + TAG + ": " + exception.getMessage());
        }
    }

    /**
     * Calls stopService only while isRunning is true; onDestroy then clears the flag.
     */
    public static void stop(Context context) {
        if (isRunning) {
            Log.d(TAG, "Stopping FGS " + TAG + "...");
            Intent serviceIntent = new Intent(context, WiFiStateService.class);
            context.stopService(serviceIntent);
        } else {
            Log.d(TAG, "FGS " + TAG + " is not running.");
        }
    }

    /**
     * Reports the flag kept by onCreate and onDestroy rather than asking the system.
     */
    public static Boolean isServiceRunning() {
        Log.d("WiFiStateService", "fgs service isRunning: " + isRunning);
        return isRunning;
    }
}
