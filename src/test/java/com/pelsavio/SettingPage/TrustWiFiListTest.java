/*
 * Drives the trusted and unknown Wi-Fi list screens and the notification settings screen under
 * Robolectric, then checks the stored state after each UI action. The shared deleteAll helper
 * opens a list screen and expects two rows. It then confirms the delete-all menu dialog and polls
 * until the adapter is empty. The first test fills both SSID lists through SSIDManager, so it can
 * show that each screen's deletion leaves the other list untouched.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.ListView;
import com.pelsavio.host.AppHost;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/**
 * The older settings screens: the trusted and unknown Wi-Fi lists ("delete all" empties them) and
 * the notification settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustWiFiListTest {
    /**
     * Passed to clickMenuItem as a menu item id; the assertion on its boolean result fails the
     * test if the screen's options menu has no item with this id.
     */
    private static final int DELETE_ALL = 11;

    private static void deleteAll(Class<? extends Activity> screen) throws Exception {
        Activity list = Robolectric.buildActivity(screen).setup().get();
        ListView view = list.findViewById(R.id.WiFi_list);
        // Precondition: the list starts with exactly two entries, so a later count of zero proves
        // that rows were deleted rather than never loaded.
        assertEquals(2, view.getAdapter().getCount());
        assertTrue(shadowOf(list).clickMenuItem(DELETE_ALL));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes off the test thread. Up to 3000 rounds of idle plus a 10 ms sleep
        // bound the wait at about 30 seconds, and the loop stops as soon as the adapter is empty.
        for (int i = 0; i < 3000 && view.getAdapter().getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs any adapter refresh posted after the loop's final check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, view.getAdapter().getCount());
    }

    @Test
    public void deleteAllEmptiesOnlyItsOwnList() throws Exception {
        new AppHost();
        SSIDManager lists = new SSIDManager(AppHost.app());
        for (String ssid : new String[] {"Home", "Office"}) {
            lists.addAlwaysOffSSID(ssid);
            lists.addAlwaysOnSSID(ssid + " guest");
        }
        deleteAll(TrustWiFiList.class);
        assertEquals(0, lists.getAllAlwaysOffSSIDWifiObjList().size());
        // The always-on list still holds its two guest entries, so deleting all on the trusted
        // screen cleared only the always-off list.
        assertEquals(2, lists.getAllAlwaysOnSSIDWifiObjList().size());
        deleteAll(UnTrustWiFiList.class);
        assertEquals(0, lists.getAllAlwaysOnSSIDWifiObjList().size());
    }

    @Test
    public void untickingBothRemindersSavesThemAndClearsTheirNotifications() {
        new AppHost();
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(783, new Notification());
        nm.notify(34952, new Notification());
        ListView list = Robolectric.setupActivity(NotificationSettingActivity.class).getListView();
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertFalse(SharedFileControl.isGDPRNotifyExpireNeedShow());
        assertFalse(SharedFileControl.iskGDPRNotifySurveyNeedShow());
        assertEquals(0, shadowOf(nm).size());
    }
}
