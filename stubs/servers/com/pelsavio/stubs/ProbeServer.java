// Stand-in for the connectivity probes of WiFiDetection (R.string.connectivity_check_url =
// .../probe/generate_204 in place of the platform's generate_204 check, R.string.probe_url = .../probe/ in
// place of the VPN service's probe host). It answers as the network it is set to be: "open" (the
// default: generate_204 gives 204, the probe 200) or "captive" (every request gets the 200 sign-in page
// of a portal, so the app sees a captive network).
package com.pelsavio.stubs;

import java.io.IOException;

public class ProbeServer extends StubHandler {
    public static final String OPEN = "open";
    public static final String CAPTIVE = "captive";

    public volatile String network = OPEN;

    public ProbeServer() {
        super("/probe/");
    }

    @Override
    protected void serve(Request r) throws IOException {
        if (CAPTIVE.equals(network)) {
            sendText(r, 200, "text/html; charset=utf-8", "<html><head><title>Wi-Fi sign in</title></head><body>"
                    + "<form method=\"post\" action=\"login\"><p>Sign in to use this Wi-Fi</p>"
                    + "<input type=\"password\" name=\"password\"><input type=\"submit\" value=\"Sign in\"></form></body></html>");
        } else if (r.path.equals("generate_204")) {
            sendEmpty(r, 204);
        } else {
            sendText(r, 200, "text/plain; charset=utf-8", "OK");
        }
    }
}
