/*
 * Runs two NetworkJobManager calls against StubServers on a device with no licence. The SKU test
 * registers a receiver for the GetAllSKUs success broadcast in the app-package category, queues
 * the job and drains the main looper. It then checks both the query sent to the /omega/
 * license.skus path and the skuObject array carried in the broadcast's JobResult. The Maven test
 * subscribes to invokeMavenV2 and expects an error, with no request reaching /maven/.
 */
package com.pelsavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase page's SKU list from Omega and the Maven licence registry, seen from a device without a licence. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobManagerLicenseTest {
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        // clearRequests empties the servers' log, so requests() holds only what this test caused.
        servers = StubServers.start();
        servers.clearRequests();
        AppHost.installProviders();
    }

    @Test
    public void theSkuListIsTheSellingGooglePlayProductsOfOmega() {
        Application app = AppHost.app();
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.pelsavio.GetAllSKUsRequest.succ");
        // Job broadcasts carry the package name as a category, and an intent only matches a filter
        // that lists all of its categories; without this line the receiver would miss them.
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        NetworkJobManager.getInstance(app).GetAllSKUs(false);
        // Idling the main looper runs the queued work and delivers the broadcast before results is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> asked = servers.requests("/omega/").stream()
                .filter(r -> r.get("path").endsWith("license.skus")).findFirst().get();
        assertTrue(asked.get("query"), asked.get("query").contains("channel_id=G"));
        assertTrue(asked.get("query"), asked.get("query").contains("is_selling=true"));
        NetworkJobManager.skuObject[] skus = (NetworkJobManager.skuObject[])
                JobResult.getJobResult(results.get(0).getExtras()).result;
        // The length of 6 and the values at index 2 depend on the SKU list StubServers serves.
        assertEquals(6, skus.length);
        assertEquals("wvmoan_jp_gp_1yr", skus[2].channel_sku_id);
        assertEquals("Y", skus[2].license_unit);
        assertEquals("1", skus[2].license_period);
    }

    @Test
    public void withoutALicenceTheMavenRegistrationFailsBeforeAskingTheRegistry() throws Exception {
        List<Object> outcome = new ArrayList<>();
        // Both the value handler and the error handler append to outcome, so its first element
        // tells which path the call took.
        NetworkJobManager.getInstance(AppHost.app()).invokeMavenV2(true, "test")
                .subscribe(outcome::add, outcome::add);
        // Polls up to 1500 times, 20 ms apart (about 30 seconds), and idles the main looper each
        // round so work posted there can finish.
        for (int i = 0; i < 1500 && outcome.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(outcome), outcome.get(0) instanceof Throwable);
        // An empty /maven/ log shows that the call failed before any registry request was made.
        assertTrue(servers.requests("/maven/").isEmpty());
    }
}
