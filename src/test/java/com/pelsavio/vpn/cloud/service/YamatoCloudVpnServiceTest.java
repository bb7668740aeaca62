/*
 * Sends start command 2 and later stop command 3 to YamatoCloudVpnService. Robolectric only
 * records the services the code asks for, so the test picks up each recorded CharonVpnService
 * intent and runs it itself. nextCharon and runCharon consume the application's recorded service
 * queue in order, and states reads the full history of VPN_STATE_ACTION broadcasts. The
 * VPN_CLOUD_TYPE_OVPN run is checked by its engine commands, region, the cache config file and the
 * state sequence; the VPN_CLOUD_TYPE_WG run by WireGuard/GoBackend log lines and the same state
 * sequence.
 */
package com.pelsavio.vpn.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.strongswan.android.logic.CharonVpnService;

/** Start (2) and stop (3) commands through the strongSwan engine stand-in, as the main screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class YamatoCloudVpnServiceTest {

    /** The intent the service asked Android to start, handed to CharonVpnService as Android would. */
    private static Intent runCharon(Application app) {
        Intent charon = nextCharon(app);
        Robolectric.buildService(CharonVpnService.class, charon).create().startCommand(0, 1);
        // Draining the main looper lets work the engine posted there run, so its broadcasts are
        // recorded before the caller reads states.
        shadowOf(Looper.getMainLooper()).idle();
        return charon;
    }

    private static Intent nextCharon(Application app) {
        Intent charon = shadowOf(app).getNextStartedService();
        // Each call consumes one recorded intent; intents without a component are skipped until
        // one naming a class turns up, and that class must be CharonVpnService.
        while (charon.getComponent() == null) { // the engine's bind to the cloud service
            charon = shadowOf(app).getNextStartedService();
        }
        assertEquals(CharonVpnService.class.getName(), charon.getComponent().getClassName());
        return charon;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 checks 20 ms apart, about 30 s of real time, for work done off the main
        // thread; the last check fails the test if the condition never became true.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean wireGuardLogged(String message) {
        // A prefix match still counts log lines that carry more text after the expected message.
        return ShadowLog.getLogsForTag("WireGuard/GoBackend").stream().anyMatch(l -> l.msg.startsWith(message));
    }

    private static List<Integer> states(Application app) {
        // All broadcasts since the test began are kept in order, so this returns the whole state
        // history; -1 marks a broadcast without a VPN_STATE extra.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> "com.pelsavio.vpn.cloud.VPN_STATE_ACTION".equals(b.getAction()))
                .map(b -> b.getIntExtra("VPN_STATE", -1)).collect(Collectors.toList());
    }

    @Test
    public void startThenStopGoesConnectingConnectedDisconnectingDisconnected() throws Exception {
        Application app = AppHost.app();
        new AppHost();
        Intent start = new Intent(app, YamatoCloudVpnService.class)
                .putExtra("com.pelsavio.cloud.vpn.command.INTENT", 2)
                .putExtra("KEY_VPN_CLOUD_TYPE", "VPN_CLOUD_TYPE_OVPN")
                .putExtra("KEY_VPN_RECOMMEND_REGION", "uk")
                .putExtra("KEY_DEVICE_ID", "device-1");
        // The current region is set to jp while the start intent recommends uk, and the engine
        // intent below must carry jp.
        com.pelsavio.vpn.utils.PreferenceUtils.setCurrentRegion(app, "jp");
        ServiceController<YamatoCloudVpnService> service =
                Robolectric.buildService(YamatoCloudVpnService.class, start).create().startCommand(0, 1);
        Intent charon = runCharon(app);
        // The start reaches the engine as command 17, and by then the service has broadcast states
        // 20 and then 17.
        assertEquals(17, charon.getIntExtra("CHARON_VPN_SERVICE_COMMAND", -1));
        assertEquals("jp", charon.getStringExtra("KEY_VPN_REGION"));
        assertEquals("VPN_CLOUD_TYPE_OVPN", charon.getStringExtra("KEY_VPN_CLOUD_TYPE"));
        assertEquals(List.of(20, 17), states(app));
        File ovpnConfig = new File(app.getCacheDir(), "android.conf");
        // The config file appears off the main thread, so the test waits for it instead of
        // checking once.
        await(ovpnConfig::isFile);

        // withIntent gives the same service instance a new intent, and startId 2 follows the first
        // start's 1.
        service.withIntent(new Intent(app, YamatoCloudVpnService.class)
                .putExtra("com.pelsavio.cloud.vpn.command.INTENT", 3)).startCommand(0, 2);
        assertEquals(19, runCharon(app).getIntExtra("CHARON_VPN_SERVICE_COMMAND", -1));
        // The stop appends 19 and 18, and since states returns the full history the complete
        // sequence is compared.
        assertEquals(List.of(20, 17, 19, 18), states(app));
    }

    @Test
    public void aWireGuardStartAndStopGoThroughWGManager() throws Exception {
        Application app = AppHost.app();
        new AppHost();
        // A WG template is saved for region jp first, so the later jp start has a configuration;
        // the log lines checked below name that region.
        YamatoCertManager.saveYamatoFile(app, "[Interface]\nAddress = 10.8.0.2/32\n[Peer]\nEndpoint = 127.0.0.1:51820\n",
                YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE, "jp");
        com.pelsavio.vpn.utils.PreferenceUtils.setCurrentRegion(app, "jp");
        ServiceController<YamatoCloudVpnService> service = Robolectric.buildService(YamatoCloudVpnService.class,
                new Intent(app, YamatoCloudVpnService.class).putExtra("com.pelsavio.cloud.vpn.command.INTENT", 2)
                        .putExtra("KEY_VPN_CLOUD_TYPE", "VPN_CLOUD_TYPE_WG")).create().startCommand(0, 1);
        // The engine controller is kept so the later stop intent reaches this same engine
        // instance.
        ServiceController<CharonVpnService> engine = Robolectric.buildService(CharonVpnService.class, nextCharon(app))
                .create().startCommand(0, 1);
        await(() -> wireGuardLogged("Bringing up jp"));

        service.withIntent(new Intent(app, YamatoCloudVpnService.class)
                .putExtra("com.pelsavio.cloud.vpn.command.INTENT", 3)).startCommand(0, 2);
        // The engine intent the stop recorded is delivered to the running engine as its second
        // start.
        engine.withIntent(nextCharon(app)).startCommand(0, 2);
        await(() -> wireGuardLogged("Bringing down jp"));
        // Main-thread work from the stop runs before the states are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(20, 17, 19, 18), states(app));
    }
}
