package com.pelsavio.proxy.nginx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.host.AppHost;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local proxy set up as TmVpnCommService.startNginx does it: configuration on request, then start and reload. */
@RunWith(RobolectricTestRunner.class)
public class NginxConfigureTaskTest {
    /**
     * A thread-safe list, so await can read its size while callbacks append from whatever thread
     * the service uses.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Builds a listener tied to one service. Unsupported-site reports are ignored, and a CA-issuer
     * request gets no bytes back.
     */
    private NginxEventListener listener(NginxService nginx) {
        return new NginxEventListener() {
            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onRequestConfig() {
                nginx.generateNginxConfig(false);
            }

            @Override
            public void onUnsupportedSite(String url, String response, String error, int code) {
            }

            @Override
            public byte[] onRequestCAIssuer(String caUrl) {
                return null;
            }
        };
    }

    /**
     * Polls at most 200 times, 10 ms apart (about 2 seconds), until count events have arrived. It
     * never fails by itself, so a timeout shows up as a mismatch in the assertEquals that follows.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void theConfigurationIsWrittenOnRequestWithTheProxyPortsAndNginxStartsAndReloads() throws Exception {
        NginxService nginx = new NginxService(AppHost.app().getFilesDir().getAbsolutePath(), AppHost.app());
        assertFalse(nginx.isNginxAlive());
        nginx.startNginx(listener(nginx));
        await(1);
        assertEquals(List.of("success"), events);
        assertTrue(nginx.isNginxAlive());

        // getProxyPorts is read as "http:<port> https:<port>". The HTTP port is the text between
        // the "http:" prefix and the first space, and the HTTPS port is everything after "https:".
        // For "http:8080 https:8443" that gives 8080 and 8443.
        String ports = nginx.getProxyPorts();
        String http = ports.substring("http:".length(), ports.indexOf(' '));
        String https = ports.substring(ports.indexOf("https:") + "https:".length());
        File written = new File(AppHost.app().getFilesDir(), "nginx/conf/" + NginxConfigureTask.NGINX_CONF_FILENAME);
        String text = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
        // The configuration text is the assertion message, so a missing listen address prints the
        // whole file.
        assertTrue(text, text.contains("127.0.0.1:" + http + ";") && text.contains("127.0.0.1:" + https + " default ssl"));

        // The reload goes to the same events list, so await now waits for two entries.
        nginx.reloadNginx(listener(nginx));
        await(2);
        assertEquals(List.of("success", "success"), events);
        nginx.stopNginx();
        assertFalse(nginx.isNginxAlive());
    }
}
