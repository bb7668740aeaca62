/*
 * Clicks each answer on the first-start automatic-protection screen and reads the saved setting
 * back through TMPWPPrefUtils. Turning protection on with no location permission granted must save
 * true, start NewPermissionTutorialActivity and finish the screen. Not now must save false and
 * finish.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.host.AppHost;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-start question about automatic protection. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticVPNFirstAskTest {

    @Test
    public void turnOnWithoutLocationSavesTheSettingAndAsksForThePermission() {
        new AppHost();
        // setup() runs the activity through resume so its buttons can be clicked.
        AutomaticVPNFirstAsk ask = Robolectric.buildActivity(AutomaticVPNFirstAsk.class).setup().get();
        ask.findViewById(R.id.btn_auto_vpn_turn_on).performClick();
        assertTrue(TMPWPPrefUtils.getSettingsAutoWiFiProtection(ask));
        assertEquals(NewPermissionTutorialActivity.class.getName(),
                shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ask.isFinishing());
    }

    @Test
    public void notNowTurnsAutomaticProtectionOff() {
        new AppHost();
        // Saving true first means the false read afterwards proves the button wrote it, rather
        // than a default value.
        TMPWPPrefUtils.saveSettingAutoWiFiProtection(AppHost.app(), true);
        AutomaticVPNFirstAsk ask = Robolectric.buildActivity(AutomaticVPNFirstAsk.class).setup().get();
        ask.findViewById(R.id.btn_auto_vpn_not_now).performClick();
        assertFalse(TMPWPPrefUtils.getSettingsAutoWiFiProtection(ask));
        assertTrue(ask.isFinishing());
    }
}
