/*
 * Runs the background Wi-Fi service while the main screen is marked as not in front. The device is
 * on an open network that is on the always-on list, and the probe stub answers as an open network.
 * The test sends the network-state broadcast the way the state service would and waits for the
 * service to broadcast WIFI_CHECK_FINISH. It then checks that notification 784 carries the
 * security-issue text. It also checks that no started service has 2 in its command extra.
 */
package com.pelsavio.wifiprotection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivityTest;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The background Wi-Fi checker while the main screen is not shown. */
@RunWith(RobolectricTestRunner.class)
public class TMPWPWiFiServiceTest {

    @Test
    public void anAlwaysOnOpenWiFiWithoutAFullLicenceGetsTheIssueNotificationNotTheVpn() throws Exception {
        StubServers servers = StubServers.start();
        servers.probe.network = "open";
        Application app = AppHost.app();
        new AppHost();
        TMPWPApplication.isTMPWPMainInForeground = false;
        TMPWPMainActivityTest.joinWiFi("Cafe", "0a:00:00:00:00:02", WifiInfo.SECURITY_TYPE_OPEN);
        // The SSID is stored with quotes, matching the form the broadcast below carries, while
        // joinWiFi is given it bare.
        new SSIDManager(app).addAlwaysOnSSID("\"Cafe\"");
        // The service must be created and started before the broadcast is sent, so that its
        // receiver is in place to get it.
        Robolectric.buildService(TMPWPWiFiService.class).create().startCommand(0, 1);

        // As WiFiStateService reports the network.
        app.sendBroadcast(new Intent("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION")
                .putExtra("com.pelsavio.vpn.cloud.NETWORK_TYPE", 1)
                .putExtra("com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY", true)
                .putExtra("WIFI_DETAIL_STATE_SSID", "\"Cafe\"")
                .putExtra("WIFI_DETAIL_STATE_BSSID", "0a:00:00:00:00:02")
                .putExtra("WIFI_DETAIL_AUTH_TYPE", 50));
        // The check runs on background work, so the looper is idled in steps until the finish
        // broadcast appears. idleUntil fails the test if 30 seconds pass first.
        TMPWPMainActivityTest.idleUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(b -> TMPWPWiFiService.WIFI_CHECK_FINISH.equals(b.getAction())));

        Notification issue = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(784);
        // The expected text is the formatted string resource with the app name filled in, so it
        // follows the resources rather than fixed wording.
        assertEquals(app.getString(R.string.notification_detected_wifi_security_issues, app.getString(R.string.app_name)),
                String.valueOf(issue.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(shadowOf(app).getAllStartedServices().stream().noneMatch(s ->
                s.getIntExtra("com.pelsavio.cloud.vpn.command.INTENT", -1) == 2));
    }
}
