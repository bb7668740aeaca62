package com.pelsavio.vpn.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy VPN module's demo and test screens start as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class VpnTestScreensTest {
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
        for (String screen : SCREENS) {
            try {
                AppHost host = new AppHost();
                Activity a = host.start(new Intent().setComponent(new ComponentName(AppHost.app(), screen)));
                if (a == null || AppHost.visibleTexts(a.getWindow().getDecorView()).isEmpty()) {
                    failed.add(screen + " shows nothing");
                }
            } catch (Throwable t) {
                t.printStackTrace();
                failed.add(screen + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
