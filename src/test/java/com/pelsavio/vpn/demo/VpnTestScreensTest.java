/*
 * Starts each listed demo and test screen through AppHost and records a failure for any screen
 * that throws, returns no Activity or shows no text, so one run reports every broken screen at
 * once. The second test presses YamatoTest's enable button and accepts the certificate install and
 * the consent result that follows. It then runs the started TmVpnCommService and CharonVpnService
 * intents and asks ModuleTestActivity whether the VPN is connected.
 */
package com.pelsavio.vpn.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.test.ModuleTestActivity;
import com.pelsavio.vpn.test.YamatoTest;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.CharonVpnService;

/** The legacy VPN module's demo and test screens start as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class VpnTestScreensTest {
    /**
     * Screens are named by class name and started through a ComponentName, so the launch goes
     * through the manifest declaration.
     */
    private static final String[] SCREENS = {
            "com.pelsavio.vpn.demo.activity.DrCleanerTestActivity",
            "com.pelsavio.vpn.demo.activity.DrSafetyTestActivity",
            "com.pelsavio.vpn.demo.activity.InternalTestYamatoActivity",
            "com.pelsavio.vpn.demo.activity.GetAppInfoActivity",
            "com.pelsavio.vpn.demo.activity.ProtectedAppsActivity",
            "com.pelsavio.vpn.demo.activity.SelectVpnServerActivity",
            "com.pelsavio.vpn.demo.AlertActivity",
            "com.pelsavio.vpn.test.AlertActivity",
            "com.pelsavio.vpn.test.ModuleTestActivity",
            "com.pelsavio.vpn.test.YamatoTest",
    };

    @Test
    public void eachScreenStartsAndShowsItsViews() throws Exception {
        StubServers.start();
        List<String> failed = new ArrayList<>();
        // Each screen gets a fresh AppHost, and Throwable is caught so one crashing screen is
        // recorded without ending the loop.
        for (String screen : SCREENS) {
            try {
                AppHost host = new AppHost();
                Activity a = host.start(new Intent().setComponent(new ComponentName(AppHost.app(), screen)));
                // A screen counts as failed if it did not start or if no visible text is found
                // under its window's decor view.
                if (a == null || AppHost.visibleTexts(a.getWindow().getDecorView()).isEmpty()) {
                    failed.add(screen + " shows nothing");
                }
            } catch (Throwable t) {
                t.printStackTrace();
                failed.add(screen + ": " + t);
            }
        }
        // The joined failure list is the assertion message, naming every screen that failed.
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void yamatoTestEnablesTheProductInstallsTheRootCaStartsTheLocalVpnAndModuleTestSeesItConnected() throws Exception {
        AppHost host = new AppHost();
        Activity yamato = host.start(new Intent(AppHost.app(), YamatoTest.class));
        yamato.findViewById(R.id.btnEnableVPNProduct).performClick();
        host.follow();
        // The first activity started for result must be the credential install, and its CERT bytes
        // must parse as an X.509 certificate.
        ShadowActivity.IntentForResult install = shadowOf(yamato).getNextStartedActivityForResult();
        assertEquals("android.credentials.INSTALL", install.intent.getAction());
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(install.intent.getByteArrayExtra("CERT")));
        // getBasicConstraints returns -1 for a certificate that is not a CA and zero or more for a
        // CA, so this checks that a CA certificate was offered.
        assertTrue(ca.getBasicConstraints() >= 0);

        // Answering the install with RESULT_OK leads the screen to start the next activity for
        // result, which is answered with RESULT_OK as well.
        shadowOf(yamato).receiveResult(install.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult consent = shadowOf(yamato).getNextStartedActivityForResult();
        shadowOf(yamato).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // The TmVpnCommService intent started after consent must carry VPN_COMMAND 1; the
        // CharonVpnService intent it leads to is then run.
        assertEquals(1, AppHost.runStartedService(TmVpnCommService.class, "VPN_COMMAND").getIntExtra("VPN_COMMAND", -1));
        AppHost.runStartedService(CharonVpnService.class, "CHARON_VPN_COMMAND");

        ModuleTestActivity module = (ModuleTestActivity) host.start(new Intent(AppHost.app(), ModuleTestActivity.class));
        // The handler is called with a null view, and its answer appears as the latest toast text.
        module.OnIsVpnConnected(null);
        host.follow();
        assertEquals("IsVPNConnected:true", ShadowToast.getTextOfLatestToast());
    }
}
