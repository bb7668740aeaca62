/*
 * Starts the app the way the launcher does and checks where it lands. On a fresh install it lands
 * on the EULA. Accepting the EULA registers a seat and stops at the refusal dialog. When the EULA
 * was accepted earlier, it goes to the main screen and then its tutorial. Each test starts the
 * servers and clears their request log, so only its own requests are checked.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import com.pelsavio.Tutorial.TutorialActivity;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app started from the launcher, on a fresh install and after the EULA was accepted. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
    }

    @Test
    public void freshInstallShowsTheEula() throws Exception {
        // With no stored EULA acceptance, launch() lands on the EULA screen.
        Activity screen = new AppHost().launch();
        assertEquals(EulaAgreementActivity.class, screen.getClass());
    }

    @Test
    public void acceptingTheEulaRegistersTheSeatAndStopsAtTheRefusal() throws Exception {
        AppHost host = new AppHost();
        Activity eula = host.launch();
        ((Button) eula.findViewById(R.id.eula_admit)).performClick();
        host.follow();

        List<Map<String, String>> omega = servers.requests("/omega/");
        assertTrue(omega.toString(), omega.stream().anyMatch(r -> r.get("path").contains("license.seats")));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown != null && shown.isShowing());
        assertEquals(EulaAgreementActivity.class, host.top().getClass());
        // The refused seat leaves the stored acceptance flag false.
        assertTrue(!PreferenceHelper.getInstance(eula).getEulaAccepted());
    }

    @Test
    public void restartWithTheEulaAcceptedGoesToTheMainScreenAndItsTutorial() throws Exception {
        // A first start of version 6 counts as the move from 4.x: the main screen sends the JP
        // build on to the tutorial until it was seen.
        PreferenceHelper.getInstance(AppHost.app()).setEulaAccepted(true);
        AppHost host = new AppHost();
        Activity screen = host.launch();
        // The main screen is started, but the top activity is the tutorial it forwards to.
        assertTrue(host.started.stream().anyMatch(a -> a instanceof TMPWPMainActivity));
        assertEquals(TutorialActivity.class, screen.getClass());
    }
}
