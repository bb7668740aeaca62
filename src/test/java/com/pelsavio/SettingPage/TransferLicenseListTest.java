/*
 * Opens TransferLicenseList with a one-licence transfer list on a device that has no sign-in. The
 * screen shows a dialog with server_unavailable_msg and sends no license request to the server. A
 * back key on that dialog finishes the screen.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.ExtendProtectionTest;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Moving a licence to this device: the licence server never signed this device in. */
@RunWith(RobolectricTestRunner.class)
public class TransferLicenseListTest {

    @Test
    public void withoutSignInNoLicenceCanBeTakenAndBackClosesTheScreen() throws Exception {
        StubServers servers = StubServers.start();
        servers.clearRequests();
        // The network is reported up, so the dialog cannot come from being offline.
        ExtendProtectionTest.online();
        Intent intent = new Intent(AppHost.app(), TransferLicenseList.class);
        // A caller's list of licences with a free seat (as the login screens hand it on).
        intent.putExtra(TransferLicenseList.EXTRA_TRANSFER_LIST,
                "[{\"license_id\":\"L1\",\"seats\":[{\"device_id\":\"\",\"is_available\":\"1\"}]}]");
        Activity screen = new AppHost().start(intent);

        List<String> shown = AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(screen.getString(R.string.server_unavailable_msg)));
        // No path under the v1 license prefix is requested, so the free seat in the list is never
        // claimed.
        assertTrue(servers.requests("/omega/").stream().noneMatch(r -> r.get("path").startsWith("/omega/v1/license.")));

        // The back key goes to the dialog rather than the screen, and that alone finishes the
        // screen.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
