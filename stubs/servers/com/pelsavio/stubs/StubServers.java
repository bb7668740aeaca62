// Stand-in entry point for every server the app talks to: one JDK HttpServer on http://127.0.0.1:18080
// with a path prefix per backend (/omega/ account and licence, /pmac/, /vc/ version control, /maven/
// licence registry and Wi-Fi scan upload, /oidc/ OpenID provider, /yamato/ VPN backend, /telemetry/,
// /captive/, /probe/, /policy/, /web/), and the same handlers over HTTPS on https://127.0.0.1:18443 with
// the self-signed certificate of StubKeys (AppAuth permits https only, for the OIDC discovery and tokens;
// start() makes HttpsURLConnection in this JVM trust that certificate). Tests call start() (idempotent:
// a later call in the same JVM, from any class loader, reuses the running servers) and read what each
// backend was sent with requests(prefix). main() runs them until the process is stopped.
package com.pelsavio.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServers {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final int HTTPS_PORT = 18443;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT;
    public static final String HTTPS_BASE_URL = "https://" + HOST + ":" + HTTPS_PORT;

    /** JVM-wide entry (System properties) shared by the copies of this class in other class loaders. */
    private static final String REGISTRY_KEY = "com.pelsavio.stubs.StubServers.running";

    private static StubServers running;

    /** The backends; null in a view of servers started from another class loader (use requests() there). */
    public final OmegaServer omega;
    public final PmacServer pmac;
    public final VersionControlServer versionControl;
    public final MavenServer maven;
    public final OidcServer oidc;
    public final YamatoServer yamato;
    public final TelemetryServer telemetry;
    public final CaptiveFeedbackServer captive;
    public final ProbeServer probe;
    public final PolicyServer policy;
    public final WebPagesServer web;
    public final StubKeys keys;

    /** prefix to its request log, and "stop" to the Runnable that stops the servers: JDK types only. */
    private final Map<String, Object> registry;

    private StubServers(StubKeys keys) {
        this.keys = keys;
        omega = new OmegaServer();
        pmac = new PmacServer();
        versionControl = new VersionControlServer();
        maven = new MavenServer();
        oidc = new OidcServer(omega);
        yamato = new YamatoServer(keys);
        telemetry = new TelemetryServer();
        captive = new CaptiveFeedbackServer();
        probe = new ProbeServer();
        policy = new PolicyServer();
        web = new WebPagesServer();
        registry = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private StubServers(Map<String, Object> registry) {
        omega = null;
        pmac = null;
        versionControl = null;
        maven = null;
        oidc = null;
        yamato = null;
        telemetry = null;
        captive = null;
        probe = null;
        policy = null;
        web = null;
        keys = null;
        this.registry = registry;
    }

    private List<StubHandler> handlers() {
        List<StubHandler> list = new ArrayList<StubHandler>();
        Collections.addAll(list, omega, pmac, versionControl, maven, oidc, yamato, telemetry, captive, probe, policy, web);
        return list;
    }

    @SuppressWarnings("unchecked")
    public static synchronized StubServers start() throws IOException {
        Object shared = System.getProperties().get(REGISTRY_KEY);
        if (running != null && shared == running.registry) {
            return running;
        }
        if (shared instanceof Map) {
            running = new StubServers((Map<String, Object>) shared);
            return running;
        }
        StubKeys keys = StubKeys.generate();
        StubServers servers = new StubServers(keys);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        final HttpServer http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(keys.serverContext()));
            keys.trustInThisJvm();
        } catch (Exception e) {
            http.stop(0);
            https.stop(0);
            throw new IOException("cannot set up TLS of the stub servers: " + e, e);
        }
        for (StubHandler handler : servers.handlers()) {
            http.createContext(handler.prefix, handler);
            https.createContext(handler.prefix, handler);
            servers.registry.put(handler.prefix, handler.log);
        }
        http.setExecutor(executor);
        https.setExecutor(executor);
        http.start();
        https.start();
        servers.registry.put("stop", (Runnable) () -> {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
        });
        System.getProperties().put(REGISTRY_KEY, servers.registry);
        running = servers;
        return servers;
    }

    /** Stops the servers (whichever class loader started them). */
    public synchronized void stop() {
        synchronized (StubServers.class) {
            Object stop = registry.get("stop");
            if (stop instanceof Runnable) {
                ((Runnable) stop).run();
            }
            System.getProperties().remove(REGISTRY_KEY);
            running = null;
        }
    }

    /**
     * What the backend of a prefix ("/omega/", "/yamato/" ...) was sent, oldest first: one map per request
     * with method, path, query, contentType and body.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> requests(String prefix) {
        Object log = registry.get(prefix);
        if (!(log instanceof List)) {
            return new ArrayList<Map<String, String>>();
        }
        List<Map<String, String>> list = (List<Map<String, String>>) log;
        synchronized (list) {
            return new ArrayList<Map<String, String>>(list);
        }
    }

    /** Empties every request log. */
    @SuppressWarnings("unchecked")
    public void clearRequests() {
        synchronized (registry) {
            for (Object log : registry.values()) {
                if (log instanceof List) {
                    ((List<Map<String, String>>) log).clear();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub servers on " + BASE_URL + " and " + HTTPS_BASE_URL);
        Thread.currentThread().join();
    }
}
