/*
 * Tests the always-on Wi-Fi list screen while the device is joined to an open network named Cafe.
 * setUp joins that network and builds an SSIDManager over the app context. open() launches the
 * screen with the quoted SSID, its BSSID and isTrust false, then idles so that loading settles.
 * One test checks that adding the current network without a full licence opens the purchase screen
 * and stores nothing. The other checks that deleting the connected entry leaves only Home and
 * sends a command to the VPN service.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.widget.ListView;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivityTest;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "VPN Always On" list, opened from the main drawer while on the Wi-Fi "Cafe". */
@RunWith(RobolectricTestRunner.class)
public class WiFiListTrustOrUnTrustTest {
    private SSIDManager lists;

    @Before
    public void setUp() {
        new AppHost();
        TMPWPMainActivityTest.joinWiFi("Cafe", "0a:00:00:00:00:02", WifiInfo.SECURITY_TYPE_OPEN);
        lists = new SSIDManager(AppHost.app());
    }

    private WiFiListTrustOrUnTrust open() {
        Intent intent = new Intent(AppHost.app(), WiFiListTrustOrUnTrust.class)
                .putExtra("SSID", "\"Cafe\"").putExtra("BSSID", "0a:00:00:00:00:02").putExtra("isTrust", false);
        WiFiListTrustOrUnTrust screen = Robolectric.buildActivity(WiFiListTrustOrUnTrust.class, intent).setup().get();
        TMPWPMainActivityTest.idle();
        return screen;
    }

    @Test
    public void addingTheCurrentWiFiWithoutAFullLicenceOpensThePurchasePage() {
        WiFiListTrustOrUnTrust screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.protect_list_hint_card).getVisibility());
        screen.findViewById(R.id.add_to_list).performClick();
        assertEquals(ExtendProtection.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The list stays empty because the purchase page opened instead of the network being
        // added.
        assertTrue(lists.getAllAlwaysOnSSIDWifiObjList().isEmpty());
    }

    @Test
    public void deletingTheConnectedWiFiFromTheListStopsTheVpn() throws Exception {
        lists.addAlwaysOnSSID("\"Home\"");
        lists.addAlwaysOnSSID("\"Cafe\"");
        WiFiListTrustOrUnTrust screen = open();
        ListView list = screen.findViewById(R.id.WiFi_list);
        screen.findViewById(R.id.edit).performClick();
        // The row position comes from the stored list's order, so this relies on the adapter
        // showing entries in that same order.
        int cafe = lists.getAllAlwaysOnSSIDWifiObjList().indexOf("\"Cafe\"");
        list.performItemClick(null, cafe, cafe);
        screen.findViewById(R.id.delete_btn).performClick();
        // Waits for the delete to shrink the adapter from two rows to one.
        TMPWPMainActivityTest.idleUntil(() -> list.getAdapter().getCount() == 1);

        assertEquals(List.of("\"Home\""), lists.getAllAlwaysOnSSIDWifiObjList());
        Intent stop;
        // Services other than the VPN may have been started during setup, so this skips each
        // recorded start whose component is not the VPN service; if none matches, stop ends up
        // null.
        do {
            stop = shadowOf(AppHost.app()).getNextStartedService();
        } while (stop != null && !YamatoCloudVpnService.class.getName().equals(
                stop.getComponent() == null ? null : stop.getComponent().getClassName()));
        // The command extra must be 3; -1 is returned only if the extra is missing.
        assertEquals(3, stop.getIntExtra("com.pelsavio.cloud.vpn.command.INTENT", -1));
    }
}
