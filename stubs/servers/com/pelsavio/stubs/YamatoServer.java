// Stand-in for the VPN backend ("Yamato", R.string.yamato_api_url = .../yamato/, and the legacy base
// http://127.0.0.1:18080/yamato of gateway 127.0.0.1). It answers from the data it holds: the data-centre
// list, one gateway per data centre (127.0.0.1), the data centres under maintenance (none until a test
// sets one), the secure-DNS regions, the features and products each device set, tokens and certificate
// keys it issued. The certificate chain is a real self-signed key pair and PKCS12 made at start by
// keytool (StubKeys); the p12 opens with the CertificateCode sent with its key. 2.0/profile sends an
// OpenVPN profile template with the YMT_SRV_CA / YMT_CLT_CERT / YMT_CLT_KEY placeholders the app fills.
// api/v1.0/servers is the server list of VpnServerListUtils (R.string.vpn_server_list_url).
package com.pelsavio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class YamatoServer extends StubHandler {
    public static final String GATEWAY = "127.0.0.1";

    private final StubKeys keys;
    public final List<String> dataCenters = new ArrayList<String>(
            java.util.Arrays.asList("jp", "uswest", "uk", "au", "nz", "sg", "case", "tw"));
    /** Data centre to its maintenance note. */
    public final Map<String, String> maintenance = new ConcurrentHashMap<String, String>();
    public final List<String> secureDnsRegions = new ArrayList<String>(java.util.Arrays.asList("jp", "uswest"));
    /** Issued certificate key to the device it was issued for. */
    public final Map<String, String> certificateKeys = new ConcurrentHashMap<String, String>();
    /** Issued token to its device. */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** Device to the feature fields it last sent (adBlock, features, ...). */
    public final Map<String, Map<String, String>> features = new ConcurrentHashMap<String, Map<String, String>>();
    /** Device to the product types it registered or updated. */
    public final Map<String, String> products = new ConcurrentHashMap<String, String>();
    /** The feedback forms sent to 1.0/feedback. */
    public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();

    public YamatoServer(StubKeys keys) {
        super("/yamato/");
        this.keys = keys;
    }

    @Override
    protected void serve(Request r) throws IOException {
        Map<String, String> form = r.method.equals("POST") ? r.form() : r.query;
        String deviceId = form.containsKey("deviceId") ? form.get("deviceId") : "";
        String route = r.method + " " + r.path;
        if (route.equals("POST 1.0/token")) {
            if (deviceId.isEmpty()) {
                sendJson(r, 400, error("bad_request", "deviceId is required"));
                return;
            }
            String token = randomHex(16);
            tokens.put(token, deviceId);
            JsonObject response = new JsonObject();
            response.addProperty("Token", token);
            sendJson(r, 200, wrap(response));
        } else if (route.equals("POST 1.0/certificate")) {
            if (deviceId.isEmpty()) {
                sendJson(r, 400, error("bad_request", "deviceId is required"));
                return;
            }
            String key = randomHex(12);
            certificateKeys.put(key, deviceId);
            JsonObject response = new JsonObject();
            response.addProperty("CertificateKey", key);
            response.addProperty("CertificateCode", keys.password);
            sendJson(r, 200, wrap(response));
        } else if (r.method.equals("GET") && r.path.startsWith("certs/") && r.path.endsWith(".json")) {
            String key = r.path.substring("certs/".length(), r.path.length() - ".json".length());
            if (!certificateKeys.containsKey(key)) {
                notFound(r);
                return;
            }
            JsonObject certs = new JsonObject();
            certs.addProperty("CACert", keys.certificatePem());
            certs.addProperty("ClientKey", keys.privateKeyPem());
            certs.addProperty("ClientCert", keys.certificatePem());
            certs.addProperty("p12", Base64.getEncoder().encodeToString(keys.p12));
            sendJson(r, 200, certs);
        } else if (route.equals("GET 1.0/datacenters")) {
            JsonObject answer = status(true, "ok");
            answer.add("dataCenters", array(dataCenters));
            sendJson(r, 200, answer);
        } else if (route.equals("GET 1.0/gateways")) {
            if (deviceId.isEmpty()) {
                sendJson(r, 200, status(false, "deviceId is required"));
                return;
            }
            JsonObject answer = status(true, "ok");
            answer.addProperty("protocol", "ovpn");
            JsonObject gateways = new JsonObject();
            for (String dc : dataCenters) {
                gateways.addProperty(dc, GATEWAY);
            }
            answer.add("gateways", gateways);
            sendJson(r, 200, answer);
        } else if (route.equals("GET 1.0/maintenance")) {
            JsonObject answer = new JsonObject();
            JsonObject map = new JsonObject();
            for (Map.Entry<String, String> e : maintenance.entrySet()) {
                map.addProperty(e.getKey(), e.getValue());
            }
            answer.add("maintenance", map);
            sendJson(r, 200, answer);
        } else if (route.equals("GET 1.0/securedns")) {
            JsonObject answer = new JsonObject();
            answer.add("regions", array(secureDnsRegions));
            sendJson(r, 200, answer);
        } else if (route.equals("POST 1.0/feature/update")) {
            if (deviceId.isEmpty()) {
                sendJson(r, 200, returnCode("UPDATE400"));
                return;
            }
            Map<String, String> fields = new LinkedHashMap<String, String>(form);
            fields.remove("deviceId");
            features.put(deviceId, fields);
            sendJson(r, 200, returnCode("UPDATE200"));
        } else if (route.equals("POST 1.0/product/register") || route.equals("POST 1.0/product/update")) {
            if (deviceId.isEmpty()) {
                sendJson(r, 400, returnCode("400"));
                return;
            }
            products.put(deviceId, form.containsKey("productType") ? form.get("productType") : "");
            sendJson(r, 200, returnCode("200"));
        } else if (route.equals("POST 1.0/feedback")) {
            synchronized (feedback) {
                feedback.add(form);
            }
            sendJson(r, 200, new JsonObject());
        } else if (route.equals("GET 2.0/profile")) {
            if (deviceId.isEmpty()) {
                sendJson(r, 400, error("bad_request", "deviceId is required"));
                return;
            }
            sendText(r, 200, "text/plain; charset=utf-8", "client\ndev tun\nproto udp\nremote " + GATEWAY + " 1194\n"
                    + "nobind\npersist-key\npersist-tun\nremote-cert-tls server\nverb 3\n"
                    + "<ca>\nYMT_SRV_CA\n</ca>\n<cert>\nYMT_CLT_CERT\n</cert>\n<key>\nYMT_CLT_KEY\n</key>\n");
        } else if (route.equals("GET api/v1.0/servers")) {
            JsonArray servers = new JsonArray();
            for (String dc : dataCenters) {
                JsonObject server = new JsonObject();
                server.addProperty("location", dc);
                server.addProperty("mode", maintenance.containsKey(dc) ? "maintenance" : "normal");
                server.addProperty("auth_type", "ike_v2");
                JsonArray endPoints = new JsonArray();
                JsonObject endPoint = new JsonObject();
                endPoint.addProperty("name", dc);
                endPoint.addProperty("gateway", GATEWAY);
                endPoints.add(endPoint);
                server.add("end_point", endPoints);
                servers.add(server);
            }
            sendJson(r, 200, servers);
        } else {
            notFound(r);
        }
    }

    private static JsonObject wrap(JsonObject response) {
        JsonObject json = new JsonObject();
        json.add("Response", response);
        return json;
    }

    private static JsonObject status(boolean success, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        json.addProperty("message", message);
        return json;
    }

    private static JsonObject returnCode(String code) {
        JsonObject json = new JsonObject();
        json.addProperty("ReturnCode", code);
        return json;
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        synchronized (values) {
            for (String v : values) {
                array.add(v);
            }
        }
        return array;
    }
}
