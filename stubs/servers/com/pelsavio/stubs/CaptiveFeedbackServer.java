// Stand-in for the captive-Wi-Fi feedback function (R.string.cloud_functions_captive_wifi_url =
// .../captive/feedback, sent by Utils.feedbackCaptiveWiFiToFunctionsWithNetworkInterface). It keeps the
// latest report per bssid ({ssid, bssid, captiveHtml, captiveDetectResult}) and answers with how many
// reports that network has had.
package com.pelsavio.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CaptiveFeedbackServer extends StubHandler {
    /** bssid to its latest report. */
    public final Map<String, JsonObject> reports = new ConcurrentHashMap<String, JsonObject>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

    public CaptiveFeedbackServer() {
        super("/captive/");
    }

    @Override
    protected void serve(Request r) throws IOException {
        if (!r.path.equals("feedback") || !r.method.equals("POST")) {
            notFound(r);
            return;
        }
        JsonObject body = r.json();
        String bssid = str(body, "bssid");
        if (bssid.isEmpty()) {
            sendJson(r, 400, error("bad_request", "bssid is required"));
            return;
        }
        reports.put(bssid, body);
        int count = counts.merge(bssid, 1, Integer::sum);
        JsonObject answer = new JsonObject();
        answer.addProperty("bssid", bssid);
        answer.addProperty("reports", count);
        answer.addProperty("captive", "1".equals(str(body, "captiveDetectResult")));
        sendJson(r, 200, answer);
    }
}
