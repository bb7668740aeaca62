// Stand-in for the Maven licence registry behind the API gateway (R.string.maven_endpoint and
// maven_v2_endpoint = .../maven, called through MavenslsClient) and for its Wi-Fi scan upload
// (PostWiFiInformationRequest). The licence paths (V1 /api/v1/vpn/licenses and licensejobs, V2
// /api/v2/vpn/licenses and /api/v2/vpn/licenses/{product_id}/{device_id}) always refuse with HTTP 403:
// the gateway client throws, MavenInvoker reports onFailure and invokeMavenV2 ends in onError, which
// the screens show as their Maven error dialog. POST /api/v1/scan/wifi keeps the networks it is sent
// (by bssid) and answers {"status":"OK"}.
package com.pelsavio.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MavenServer extends StubHandler {
    /** bssid (as sent) to the network entry, of every upload. */
    public final Map<String, JsonObject> wifiNetworks = new ConcurrentHashMap<String, JsonObject>();

    public MavenServer() {
        super("/maven/");
    }

    @Override
    protected void serve(Request r) throws IOException {
        if (r.path.equals("api/v1/scan/wifi") && r.method.equals("POST")) {
            String auth = r.header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                sendJson(r, 401, error("unauthorized", "Bearer key required"));
                return;
            }
            JsonObject body = r.json();
            int count = 0;
            if (body.has("wifi") && body.get("wifi").isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray("wifi")) {
                    if (e.isJsonObject()) {
                        wifiNetworks.put(str(e.getAsJsonObject(), "bssid"), e.getAsJsonObject());
                        count++;
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "OK");
            answer.addProperty("received", count);
            sendJson(r, 200, answer);
        } else if (r.path.startsWith("api/v1/vpn/") || r.path.startsWith("api/v2/vpn/")) {
            JsonObject answer = error("license_refused", "this registry grants no licence");
            JsonObject yamato = new JsonObject();
            yamato.addProperty("ok", false);
            yamato.addProperty("message", "license refused");
            answer.add("yamato_response", yamato);
            sendJson(r, 403, answer);
        } else {
            notFound(r);
        }
    }
}
