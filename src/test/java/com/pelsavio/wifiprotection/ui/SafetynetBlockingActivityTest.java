/*
 * Opens the safety-net block screen with email and licence extras while a safety-net token is
 * stored, and checks that both values appear in their text views. Pausing and resuming the screen
 * runs the check again. With no provider serving a token, the screen must finish and start
 * ExtendProtection, passing the same email and licence extras on.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The safety-net block screen: it shows the account, and leaves for the purchase page once the mode is over. */
@RunWith(RobolectricTestRunner.class)
public class SafetynetBlockingActivityTest {

    @Test
    public void whenTheSafetyNetTokenIsGoneItGoesOnToThePurchasePageWithTheAccount() throws Exception {
        new AppHost();
        // The token is stored before the screen is built, so the first setup already sees it.
        PreferenceHelper.getInstance(AppHost.app()).setSafetyNetToken("token-of-the-sister-app");
        Intent intent = new Intent(AppHost.app(), SafetynetBlockingActivity.class)
                .putExtra("email", "user@example.com").putExtra("license", "AC-1234");
        // The controller is kept so the test can drive the pause and resume below.
        ActivityController<SafetynetBlockingActivity> screen =
                Robolectric.buildActivity(SafetynetBlockingActivity.class, intent).setup();
        SafetynetBlockingActivity blocking = screen.get();
        assertTrue(((TextView) blocking.findViewById(R.id.tv_account)).getText().toString().contains("user@example.com"));
        assertTrue(((TextView) blocking.findViewById(R.id.tv_license)).getText().toString().contains("AC-1234"));

        // Back from another app: the check runs (no sister-app provider serves a token any more).
        screen.pause().resume();
        // The check completes through background work, so the looper is idled until the screen
        // finishes, with a 30-second cap, instead of waiting a fixed time.
        TMPWPMainActivityTest.idleUntil(blocking::isFinishing);
        Intent next = shadowOf(blocking).getNextStartedActivity();
        assertEquals(ExtendProtection.class.getName(), next.getComponent().getClassName());
        assertEquals("user@example.com", next.getStringExtra("email"));
        assertEquals("AC-1234", next.getStringExtra("license"));
    }
}
