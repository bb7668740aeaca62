/*
 * Joins a Wi-Fi named Cafe through TMPWPMainActivityTest.joinWiFi and gives the active network
 * Wi-Fi transport with INTERNET and VALIDATED. It then starts WiFiStateService with the
 * notification bundle the main screen uses and runs by hand the start intent Robolectric recorded.
 * After checking the foreground notification text, it sends a connectivity change broadcast and
 * polls the recorded broadcasts until NETWORK_STATE_ACTION appears. Finally it checks that
 * broadcast's network type, connectivity flag, SSID and BSSID and destroys the service.
 */
package com.pelsavio.vpn.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivityTest;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The network watcher the main screen starts: its foreground notification and NETWORK_STATE_ACTION. */
@RunWith(RobolectricTestRunner.class)
public class WiFiStateServiceTest {

    @Test
    public void joiningAWiFiIsBroadcastWithItsNetworkAndTheNotificationSaysWhatRuns() throws Exception {
        Application app = AppHost.app();
        TMPWPMainActivityTest.joinWiFi("Cafe", "0a:00:00:00:00:03", WifiInfo.SECURITY_TYPE_PSK);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These capabilities are attached to the active network, so a query of its capabilities
        // reports Wi-Fi with validated internet access.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // As the main screen starts it (TMPWPMainActivity.startFGSServices).
        Bundle data = new Bundle();
        data.putString("NOTIFY_TITLE", Utils.getNotifyTitle());
        data.putString("NOTIFY_CONTENT", Utils.getNotifyContent());
        data.putString("NOTIFY_PERMS_NAME", Utils.getNotifyPermsName());
        WiFiStateService.start(app, data);
        // Robolectric only records the start request, so the recorded intent, with its bundle, is
        // taken here and run through create and startCommand.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<WiFiStateService> service =
                Robolectric.buildService(WiFiStateService.class, started).create().startCommand(0, 1);
        // The last foreground notification is the one handed to startForeground; its text must be
        // the NOTIFY_CONTENT put in the bundle above.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Utils.getNotifyContent(), shown.extras.getString(Notification.EXTRA_TEXT));

        // This broadcast triggers the network check whose result is awaited below.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        List<Intent> states = null;
        // Up to 100 rounds, each advancing the main looper by 100 ms and sleeping 50 ms of real
        // time, so both main-thread and background work can progress; the loop stops at the first
        // matching broadcast, and an empty result fails the size check.
        for (int i = 0; i < 100 && (states == null || states.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // getBroadcastIntents holds every broadcast sent so far, so it is filtered down to the
            // network state action each round.
            states = shadowOf(app).getBroadcastIntents().stream()
                    .filter(b -> "com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION".equals(b.getAction()))
                    .collect(Collectors.toList());
        }
        assertEquals(1, states.size());
        Intent state = states.get(0);
        assertEquals(1, state.getIntExtra("com.pelsavio.vpn.cloud.NETWORK_TYPE", -1));
        assertTrue(state.getBooleanExtra("com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY", false));
        // The SSID comes back wrapped in quotes, the form WifiInfo uses, while the BSSID is the
        // bare address joined above.
        assertEquals("\"Cafe\"", state.getStringExtra("WIFI_DETAIL_STATE_SSID"));
        assertEquals("0a:00:00:00:00:03", state.getStringExtra("WIFI_DETAIL_STATE_BSSID"));
        service.destroy();
    }
}
