// Stand-in for the version-control server (ServiceConfig.HTTP_VC_SERVER = .../vc/). client_authentication
// issues a client id and token for {guid, pid, version}; GET <pid>/<JP|global>?version=&revision= (with the
// TMMSApiAuth_ClientID / TMMSApiAuth_ClientToken headers of an issued pair) answers {type, eosdate, url}
// from the release it holds for that pid and region: "app_eos" once its end-of-service date (yyyy-MM-dd) has
// come, "app_eos_with_alternative_app" then if it names an alternative app (whose link is the url),
// "server_in_maintenance" while its maintenance flag is set, "force_upgrade" below its minimum version,
// "cannot_support_new_os_upgraded" on an OS (the revision) at or above the lowest one it does not support yet,
// "recommend_upgrade" below its latest version, else "no_change". With no release held the answer is "no_change".
package com.pelsavio.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VersionControlServer extends StubHandler {
    public static final class Release {
        public final String minVersion;
        public final String latestVersion;
        public final String eosDate;
        public final String url;
        public final String alternativeApp;
        public final boolean maintenance;
        public final String unsupportedOs;

        public Release(String minVersion, String latestVersion, String eosDate, String url, String alternativeApp,
                       boolean maintenance, String unsupportedOs) {
            this.minVersion = minVersion;
            this.latestVersion = latestVersion;
            this.eosDate = eosDate;
            this.url = url;
            this.alternativeApp = alternativeApp;
            this.maintenance = maintenance;
            this.unsupportedOs = unsupportedOs;
        }
    }

    /** Client id to client token. */
    public final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    /** "<pid>/<region>" to its release. */
    public final Map<String, Release> releases = new ConcurrentHashMap<String, Release>();

    public VersionControlServer() {
        super("/vc/");
    }

    public void setRelease(String pid, String region, Release release) {
        releases.put(pid + "/" + region, release);
    }

    @Override
    protected void serve(Request r) throws IOException {
        if (r.method.equals("POST") && r.path.equals("client_authentication")) {
            JsonObject body = r.json();
            if (str(body, "guid").isEmpty()) {
                sendJson(r, 400, error("bad_request", "guid is required"));
                return;
            }
            String id = "client-" + str(body, "guid");
            String token = randomHex(16);
            clients.put(id, token);
            JsonObject answer = new JsonObject();
            answer.addProperty("client_id", id);
            answer.addProperty("client_token", token);
            sendJson(r, 200, answer);
            return;
        }
        String[] parts = r.path.split("/");
        if (!r.method.equals("GET") || parts.length != 2) {
            notFound(r);
            return;
        }
        String id = r.header("TMMSApiAuth_ClientID");
        String token = r.header("TMMSApiAuth_ClientToken");
        if (id == null || token == null || !token.equals(clients.get(id))) {
            sendJson(r, 401, error("unauthorized", "unknown client"));
            return;
        }
        Release release = releases.get(parts[0] + "/" + parts[1]);
        String version = r.query.containsKey("version") ? r.query.get("version") : "";
        String os = r.query.containsKey("revision") ? r.query.get("revision") : "";
        String type = "no_change";
        if (release != null) {
            if (!release.eosDate.isEmpty() && !LocalDate.parse(release.eosDate).isAfter(LocalDate.now())) {
                type = release.alternativeApp.isEmpty() ? "app_eos" : "app_eos_with_alternative_app";
            } else if (release.maintenance) {
                type = "server_in_maintenance";
            } else if (compareVersions(version, release.minVersion) < 0) {
                type = "force_upgrade";
            } else if (!release.unsupportedOs.isEmpty() && compareVersions(os, release.unsupportedOs) >= 0) {
                type = "cannot_support_new_os_upgraded";
            } else if (compareVersions(version, release.latestVersion) < 0) {
                type = "recommend_upgrade";
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("type", type);
        answer.addProperty("eosdate", release == null ? "" : release.eosDate);
        answer.addProperty("url", release == null ? "" : type.equals("app_eos_with_alternative_app")
                ? release.alternativeApp : release.url);
        sendJson(r, 200, answer);
    }

    /** Compares dotted version numbers part by part ("6.2.10" > "6.2.9"); parts that are no number count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.]");
        String[] y = b.split("[.]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
