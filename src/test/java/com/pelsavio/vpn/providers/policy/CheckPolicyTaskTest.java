package com.pelsavio.vpn.providers.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.vpn.utils.PreferenceUtils;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The policy check that TmVpnCommService starts through PolicyProvider, against the /policy/ stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckPolicyTaskTest {
    @Test
    public void anUnsignedPolicyIsRefusedAndTheBuiltInPolicyIsApplied() throws Exception {
        StubServers servers = StubServers.start();
        servers.clearRequests();
        PolicyProvider provider = new PolicyProvider();
        provider.initialize(AppHost.app());
        try {
            // The task waits 5 s before its request (its own pacing), then parses on its thread.
            for (int i = 0; i < 300 && PreferenceUtils.getPolicyVersion(AppHost.app()) == null; i++) {
                Thread.sleep(50);
            }
        } finally {
            provider.deinitialize();
        }
        List<Map<String, String>> sent = servers.requests("/policy/");
        assertTrue(sent.toString(), sent.size() == 1 && sent.get(0).get("path").endsWith("1.0/android.json"));
        // The stand-in serves Version 1000002 with a signature the engine refuses.
        assertEquals("1000001", PreferenceUtils.getPolicyVersion(AppHost.app()));
    }
}
