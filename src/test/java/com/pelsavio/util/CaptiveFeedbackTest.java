/*
 * Starts DummyActivity through AppHost and calls the captive-feedback helper with a login page, a
 * network name, a BSSID and a true verdict. It then polls the /captive/ log of StubServers for up
 * to about 30 seconds, idling the main looper each round. Exactly one request must arrive, and its
 * body must carry captiveDetectResult "1" and the given bssid.
 */
package com.pelsavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.pelsavio.host.AppHost;
import com.pelsavio.mainui.DummyActivity;
import com.pelsavio.stubs.StubServers;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fake-captive check's feedback, sent while the detection's DummyActivity is up. */
@RunWith(RobolectricTestRunner.class)
public class CaptiveFeedbackTest {
    @Test
    public void theCaptivePageAndTheVerdictReachTheFeedbackServer() throws Exception {
        StubServers servers = StubServers.start();
        servers.clearRequests();
        new AppHost().start(new Intent(AppHost.app(), DummyActivity.class));

        Utils.feedbackCaptiveWiFiToFunctionsWithNetworkInterface("<html>login</html>", "Cafe", "aa:bb", true);
        List<Map<String, String>> sent = servers.requests("/captive/");
        // The request is sent asynchronously, so the loop re-reads the log after each idle and
        // sleep.
        for (int i = 0; i < 1500 && sent.isEmpty(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            sent = servers.requests("/captive/");
        }
        assertEquals(1, sent.size());
        String body = sent.get(0).get("body");
        // The true verdict is sent as the string "1".
        assertTrue(body, body.contains("\"captiveDetectResult\":\"1\"") && body.contains("\"bssid\":\"aa:bb\""));
    }
}
