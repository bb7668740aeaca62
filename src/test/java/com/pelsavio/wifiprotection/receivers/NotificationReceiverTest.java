/*
 * Checks how Wi-Fi trust decisions reach the SSIDManager lists and the main screen. Decisions
 * arrive either as broadcasts sent like notification action buttons or as clicks on the yes and no
 * buttons of dialog activities. Every path uses the same network extras built by cafe. Results are
 * read from a fresh SSIDManager and from the next activity the application started. setUp creates
 * a new AppHost before it reads the application and its notification manager. tearDown clears the
 * static foreground flag that one test sets, because a static outlives the test.
 */
package com.pelsavio.wifiprotection.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.ui.*;
import com.pelsavio.wifiprotection.us.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * The Wi-Fi decisions a person makes from a notification (its action buttons, broadcast to the
 * receiver) or from the first-connection and "stop protecting" dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private Context app;
    private NotificationManager nm;
    private SSIDManager lists;

    @Before
    public void setUp() {
        new AppHost();
        app = AppHost.app();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        lists = new SSIDManager(app);
    }

    @After
    public void tearDown() {
        TMPWPApplication.isTMPWPMainInForeground = false;
    }

    /**
     * Adds the SSID, BSSID and auth-type extras that the receiver and the dialogs read. Because
     * every case uses the one network, the list checks can name it directly.
     */
    private static Intent cafe(Intent i) {
        return i.putExtra("WIFI_DETAIL_STATE_SSID", "Cafe").putExtra("WIFI_DETAIL_STATE_BSSID", "aa:bb")
                .putExtra("WIFI_DETAIL_AUTH_TYPE", 50);
    }

    private Intent tap(String action) {
        // setPackage limits the broadcast to this app's package. Idling afterwards lets onReceive
        // and any activity start run before the next started activity is read. That read returns
        // null when nothing was started.
        app.sendBroadcast(cafe(new Intent(action).setPackage(app.getPackageName())));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    private Intent answer(Class<? extends Activity> dialog, boolean yes) {
        // setup() takes the dialog through create, start and resume so its buttons exist before
        // one is clicked.
        Activity a = Robolectric.buildActivity(dialog, cafe(new Intent(app, dialog))).setup().get();
        a.findViewById(yes ? R.id.btn_yes : R.id.btn_no).performClick();
        // The dialog must finish whichever button was clicked.
        assertTrue(a.isFinishing());
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    @Test
    public void trustThisNetworkAddsItAndOpensTheMainScreen() {
        // Posts a notification under id 784. The action's effect on it shows up as an empty
        // manager after the tap.
        nm.notify(784, new Notification());
        Intent main = tap("BSSID_EVENT");
        assertTrue(lists.isSSIDExistInAlwaysOffList("Cafe"));
        assertEquals(TMPWPMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("IS_ADD_BSSID", false));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void alwaysProtectYesMarksTheNetworkAndTurnsTheVpnOnFromTheMainScreen() {
        // Marks the main screen as in front before the tap. tearDown resets the flag.
        TMPWPApplication.isTMPWPMainInForeground = true;
        Intent main = tap("notification_always_on_vpn_ask_yes");
        assertTrue(lists.isSSIDExistInAlwaysOnList("Cafe"));
        assertTrue(main.getBooleanExtra("IS_TURN_ON_VPN", false));
        assertEquals("Cafe", main.getStringExtra("WIFI_DETAIL_STATE_SSID"));
    }

    @Test
    public void publicWifiDialogYesProtectsTheNetworkAndNoLeavesIt() {
        // No starts nothing and leaves the always-on list without the network, so the next started
        // activity is null.
        assertNull(answer(PublicWifiDialogActivity.class, false));
        assertFalse(lists.isSSIDExistInAlwaysOnList("Cafe"));
        // Putting the network on the always-off list first shows that yes moves it across: it ends
        // up on the always-on list and off the other.
        lists.addAlwaysOffSSID("Cafe");
        assertTrue(answer(PublicWifiDialogActivity.class, true).getBooleanExtra("IS_TURN_ON_VPN", false));
        assertTrue(lists.isSSIDExistInAlwaysOnList("Cafe"));
        assertFalse(lists.isSSIDExistInAlwaysOffList("Cafe"));
    }

    @Test
    public void alwaysOffDialogYesTrustsTheNetworkAndTurnsTheVpnOff() {
        // Mirrors the case above: starting from the always-on list, yes must move the network to
        // the always-off list and start the main screen with the VPN flag false.
        lists.addAlwaysOnSSID("Cafe");
        assertFalse(answer(AlwaysOffVPNDialogActivity.class, true).getBooleanExtra("IS_TURN_ON_VPN", true));
        assertTrue(lists.isSSIDExistInAlwaysOffList("Cafe"));
        assertFalse(lists.isSSIDExistInAlwaysOnList("Cafe"));
    }
}
