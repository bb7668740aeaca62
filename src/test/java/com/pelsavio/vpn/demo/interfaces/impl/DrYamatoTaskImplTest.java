/*
 * Runs DrYamatoTaskImpl.downloadCerts with a profile copied from the first catalogue entry and
 * collects the code of each message posted to a main-looper Handler. setUp restarts StubServers
 * with no recorded requests and sets an ANDROID_ID. The success test checks that the /yamato/
 * requests came in order and that the certificate request carries the token kept in
 * DrYamatoTaskImpl.deviceToken. It also checks that the CA certificate read through the
 * share.certificate content URI matches the PEM StubServers serves. The failure tests expect a
 * single code 1.
 */
package com.pelsavio.vpn.demo.interfaces.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import com.pelsavio.host.AppHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivityTest;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The legacy cloud-VPN certificate download (token, certificate key, certificates) against the
 * /yamato/ stand-in, as DrYamatoVpnFragment.startCloudVPN runs it, and the certificates then shared
 * through YamatoCertificateContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class DrYamatoTaskImplTest {
    private StubServers servers;
    /**
     * Filled by the handler on the main thread; JUnit creates a new test instance for each test,
     * so every test starts with an empty list.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.clearRequests();
        new AppHost();
        // A device always has an ANDROID_ID; the host starts without one.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private YamatoVPNProfile download(int productType, int messages) throws InterruptedException {
        YamatoVPNProfile catalogue = YamatoVPNProfileManager.getVPNProfileList().get(0);
        // The copy keeps the catalogue entry's name, gateway and certificate server URL but takes
        // the product type under test, 3 or 11 here.
        YamatoVPNProfile profile = new YamatoVPNProfile(catalogue.vpnName, catalogue.getGateway(),
                catalogue.certServerURL, productType);
        profile.isMuMode = true;
        // results.add returns true, which marks each message as handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add(msg.what));
        new DrYamatoTaskImpl().downloadCerts(AppHost.app(), handler, profile);
        // The wait ends once the expected number of codes has arrived, so a wrong code still ends
        // it and then fails the list comparison.
        TMPWPMainActivityTest.idleUntil(() -> results.size() >= messages);
        return profile;
    }

    @Test
    public void muModeGetsATokenThenTheCertificatesAndSharesThem() throws Exception {
        // OK once the certificates are saved, then the profile template step's result, also 0.
        download(3, 2);
        assertEquals(List.of(0, 0), results);
        List<String> paths = servers.requests("/yamato/").stream().map(r -> r.get("path")).collect(Collectors.toList());
        // Requests are checked by index: token first, then certificate, then a path under /certs/;
        // the path list is printed if the check fails.
        assertTrue(paths.toString(), paths.get(0).endsWith("/1.0/token") && paths.get(1).endsWith("/1.0/certificate")
                && paths.get(2).contains("/certs/"));
        Map<String, String> certRequest = servers.requests("/yamato/").get(1);
        // The certificate request body must contain the same token the task kept after the token
        // step.
        assertTrue(certRequest.get("body"), certRequest.get("body").contains("token=" + DrYamatoTaskImpl.deviceToken));

        Context context = AppHost.app();
        Uri ca = Uri.parse("content://share.certificate." + context.getPackageName() + "/CERT/"
                + YamatoCertManager.CERT_TYPE.CA_CERT);
        // Left open: closing a descriptor needs --add-opens java.base/java.io on the host's JDK.
        ParcelFileDescriptor shared = context.getContentResolver().openFileDescriptor(ca, "r");
        byte[] pem = new FileInputStream(shared.getFileDescriptor()).readAllBytes();
        // Both sides are trimmed so trailing newlines do not affect the comparison.
        assertEquals(servers.keys.certificatePem().trim(), new String(pem, StandardCharsets.UTF_8).trim());
    }

    @Test
    public void anUnreachableBackendReportsTokenFail() throws Exception {
        // The servers are stopped so the token request cannot be answered, and are started again
        // in finally so later tests find them running even if download throws.
        servers.stop();
        try {
            download(3, 1);
        } finally {
            servers = StubServers.start();
        }
        assertEquals(List.of(1), results);
    }

    @Test
    public void anUnknownProductTypeReportsTokenFail() throws Exception {
        download(11, 1);
        assertEquals(List.of(1), results);
    }
}
