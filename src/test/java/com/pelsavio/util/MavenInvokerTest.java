/*
 * Drives MavenInvoker.invokeMaven against StubServers and checks three things: that the refused
 * licence report ends in onFailure, that exactly one request went under /maven/ to the V1 licences
 * path, and that its body carries the uid PreferenceHelper holds. Both callbacks write into a
 * blocking queue, so the test thread can wait for a result that arrives on another thread.
 */
package com.pelsavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The V1 Maven licence report through the API gateway client: the registry refuses every licence. */
@RunWith(RobolectricTestRunner.class)
public class MavenInvokerTest {

    @Test
    public void theRefusedLicenceReportEndsInOnFailure() throws Exception {
        StubServers servers = StubServers.start();
        // Requests recorded by earlier tests are dropped here, so the count of one below covers
        // only this report.
        servers.clearRequests();
        AppHost.installProviders();
        Application app = AppHost.app();
        // A capacity of two leaves room for both callbacks to fire without add throwing on a full
        // queue.
        BlockingQueue<String> outcome = new ArrayBlockingQueue<>(2);

        MavenInvoker.invokeMaven(app, "1", new MavenInvoker.MavenCallback() {
            @Override
            public void onSuccess() {
                outcome.add("success");
            }

            @Override
            public void onFailure() {
                outcome.add("failure");
            }
        });

        // poll returns null after 30 seconds, so a hang fails as a mismatch instead of blocking
        // the run; only the first outcome is read, so a success arriving first also fails.
        assertEquals("failure", outcome.poll(30, TimeUnit.SECONDS));
        List<Map<String, String>> sent = servers.requests("/maven/");
        assertEquals(1, sent.size());
        assertEquals("/maven/api/v1/vpn/licenses", sent.get(0).get("path"));
        String uid = PreferenceHelper.getInstance(app).uid();
        // The body doubles as the assertion message, so a mismatch prints what was actually sent;
        // the uid has to appear as a quoted JSON device_id field.
        assertTrue(sent.get(0).get("body"), sent.get(0).get("body").contains("\"device_id\":\"" + uid + "\""));
    }
}
