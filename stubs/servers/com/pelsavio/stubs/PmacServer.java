// Stand-in for the PMAC popup and push-registration server (ServiceConfig.PMAC_SERVER = .../pmac/).
// GetPopupByDevice answers from the popup messages it holds (none until a test adds one with addPopup):
// the first message for the device's PID (or for any PID) that is not the device's LastPopupName, its
// content sent Base64-encoded as the app expects. RegisterDestinationID keeps the push token of each
// device (by UniqueID).
package com.pelsavio.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PmacServer extends StubHandler {
    public static final class Popup {
        public final String name;
        /** "" for every PID. */
        public final String pid;
        /** The message JSON (PmacMessage). */
        public final String contentJson;

        public Popup(String name, String pid, String contentJson) {
            this.name = name;
            this.pid = pid;
            this.contentJson = contentJson;
        }
    }

    public final List<Popup> popups = new ArrayList<Popup>();
    /** UniqueID to push DestinationID. */
    public final Map<String, String> destinations = new ConcurrentHashMap<String, String>();

    public PmacServer() {
        super("/pmac/");
    }

    public void addPopup(String name, String pid, String contentJson) {
        synchronized (popups) {
            popups.add(new Popup(name, pid == null ? "" : pid, contentJson));
        }
    }

    @Override
    protected void serve(Request r) throws IOException {
        JsonObject body = r.json();
        JsonObject answer = new JsonObject();
        if (r.method.equals("POST") && r.path.equals("GetPopupByDevice")) {
            Popup popup = null;
            synchronized (popups) {
                for (Popup p : popups) {
                    if ((p.pid.isEmpty() || p.pid.equals(str(body, "PID"))) && !p.name.equals(str(body, "LastPopupName"))) {
                        popup = p;
                        break;
                    }
                }
            }
            answer.addProperty("responseCode", "0");
            answer.addProperty("NeedPopup", popup != null);
            if (popup != null) {
                answer.addProperty("PopupName", popup.name);
                answer.addProperty("PopupContent",
                        Base64.getEncoder().encodeToString(popup.contentJson.getBytes(StandardCharsets.UTF_8)));
            }
            sendJson(r, 200, answer);
        } else if (r.method.equals("POST") && r.path.equals("RegisterDestinationID")) {
            String uniqueId = str(body, "UniqueID");
            if (uniqueId.isEmpty()) {
                answer.addProperty("responseCode", "400");
            } else {
                destinations.put(uniqueId, str(body, "DestinationID"));
                answer.addProperty("responseCode", "0");
            }
            sendJson(r, 200, answer);
        } else {
            notFound(r);
        }
    }
}
