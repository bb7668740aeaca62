/*
 * Builds a two-entry issue report, asks IssueActivity.start to open the screen from a plain caller
 * activity, and builds the real screen from the intent that call started. The count heading must
 * read the count format filled with 2. With no licence stored, the add-to-untrusted button must
 * open ExtendProtection, finish the screen and leave the always-on list empty.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.WiFiDetection.WiFiIssueReportData;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.us.R;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The issue report of an open captive Wi-Fi, opened as the main screen opens it, without a licence. */
@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest {

    @Test
    public void getProtectionWithoutAFullLicenceOpensThePurchasePage() throws Exception {
        // joinWiFi puts the device on the same open network that is passed to start below, before
        // the host is created.
        TMPWPMainActivityTest.joinWiFi("Cafe", "0a:00:00:00:00:02", WifiInfo.SECURITY_TYPE_OPEN);
        new AppHost();
        ArrayList<WiFiIssueReportData> report = new ArrayList<>();
        report.add(new WiFiIssueReportData(R.string.wifi_detect_middle_attack_not_complete,
                R.string.wifi_detect_internet_issue_when_vpn_on, 2));
        report.add(new WiFiIssueReportData(R.string.wifi_detect_encryption_found,
                R.string.wifi_detect_password_issue_when_vpn_on, 1));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The quoted SSID, BSSID and auth type 50 describe the network the report is about; the
        // false argument is passed through as start receives it.
        IssueActivity.start(caller, new SSIDManager.WiFiInfoObject("\"Cafe\"", "0a:00:00:00:00:02", 50), false, report);
        // start only fires an intent from the caller. Building IssueActivity from that captured
        // intent shows the extras it packs are enough to set up the screen.
        Intent opened = shadowOf(caller).getNextStartedActivity();
        IssueActivity issues = Robolectric.buildActivity(IssueActivity.class, opened).setup().get();
        assertEquals(issues.getString(R.string.wifi_detect_title_more, 2),
                ((TextView) issues.findViewById(R.id.issue_founds)).getText().toString());

        issues.findViewById(R.id.add_untrust_list).performClick();
        assertEquals(ExtendProtection.class.getName(),
                shadowOf(issues).getNextStartedActivity().getComponent().getClassName());
        assertTrue(issues.isFinishing());
        // Without a full licence the network is not added, so the always-on list is still empty.
        assertTrue(new SSIDManager(issues).getAllAlwaysOnSSIDWifiObjList().isEmpty());
    }
}
