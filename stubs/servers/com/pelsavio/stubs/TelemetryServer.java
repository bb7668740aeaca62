// Stand-in for the telemetry collectors: TelemetryCollector's pixel (GET tc.png?<fields>,
// R.string.telemetry_collector_url) and the auto-feedback upload of AutoFeedbackModule
// (R.string.auto_feedback_url, multipart POST autofeedback with the fields type, uid, version, os, model
// and up to two "log" file parts). It keeps what it is sent: the pixel query strings and each feedback
// with its fields and log files.
package com.pelsavio.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelemetryServer extends StubHandler {
    public static final String[] FEEDBACK_FIELDS = {"type", "uid", "version", "os", "model"};

    public static final class Feedback {
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        /** File name to content. */
        public final Map<String, String> logs = new LinkedHashMap<String, String>();
    }

    /** The raw query of each pixel request. */
    public final List<String> events = new ArrayList<String>();
    public final List<Feedback> feedbacks = new ArrayList<Feedback>();

    public TelemetryServer() {
        super("/telemetry/");
    }

    @Override
    protected void serve(Request r) throws IOException {
        if (r.path.equals("tc.png") && r.method.equals("GET")) {
            String query = r.exchange.getRequestURI().getRawQuery();
            synchronized (events) {
                events.add(query == null ? "" : query);
            }
            sendEmpty(r, 204);
        } else if (r.path.equals("autofeedback") && r.method.equals("POST")) {
            Feedback feedback = parse(r);
            if (feedback == null) {
                sendJson(r, 400, error("bad_request", "multipart/form-data expected"));
                return;
            }
            for (String field : FEEDBACK_FIELDS) {
                if (!feedback.fields.containsKey(field)) {
                    sendJson(r, 400, error("bad_request", "missing field " + field));
                    return;
                }
            }
            if (feedback.logs.size() > 2) {
                sendJson(r, 400, error("bad_request", "at most two log files"));
                return;
            }
            int id;
            synchronized (feedbacks) {
                feedbacks.add(feedback);
                id = feedbacks.size();
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "OK");
            answer.addProperty("id", id);
            answer.addProperty("logs", feedback.logs.size());
            sendJson(r, 200, answer);
        } else {
            notFound(r);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body; null when it is none. */
    static Feedback parse(Request r) {
        String type = r.header("Content-Type");
        Matcher m = type == null ? null : BOUNDARY.matcher(type);
        if (m == null || !type.startsWith("multipart/form-data") || !m.find()) {
            return null;
        }
        String delimiter = "--" + m.group(1);
        // ISO-8859-1 keeps one char per byte, so the parts can be cut as text.
        String body = new String(r.bytes, StandardCharsets.ISO_8859_1);
        Feedback feedback = new Feedback();
        for (String part : body.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            content = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            Matcher fileName = FILE_NAME.matcher(headers);
            if (fileName.find()) {
                feedback.logs.put(fileName.group(1), content);
            } else {
                feedback.fields.put(name.group(1), content);
            }
        }
        return feedback;
    }
}
