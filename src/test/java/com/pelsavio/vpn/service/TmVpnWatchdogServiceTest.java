/*
 * Starts the watchdog service with the command extra set to 1 and runs the main looper so any work
 * it posts can complete. It then checks that the next activity the application started is
 * AlertActivity, with a TYPE extra of PROXY.
 */
package com.pelsavio.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.vpn.test.AlertActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The watchdog's proxy report reaches the product's alert through the module's receivers. */
@RunWith(RobolectricTestRunner.class)
public class TmVpnWatchdogServiceTest {
    @Test
    public void aProxyCommandEndsInTheProxyAlert() {
        Intent command = new Intent(AppHost.app(), TmVpnWatchdogService.class).putExtra("WATCHDOG_COMMAND", 1);
        Robolectric.buildService(TmVpnWatchdogService.class, command).create().startCommand(0, 1);
        // Idling the main looper runs the broadcasts and handlers the service queued. If this step
        // is skipped, no activity has been started yet and the next started activity is null.
        shadowOf(Looper.getMainLooper()).idle();

        Intent alert = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("PROXY", alert.getStringExtra("TYPE"));
    }
}
