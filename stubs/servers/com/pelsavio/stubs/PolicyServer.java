// Stand-in for the VPN policy file server (PolicyConstants.URL / BETA_URL = .../policy/1.0/android.json and
// .../policy/beta/1.0/android.json, read by CheckPolicyTask and YamatoGlobal). It serves the policy JSON it
// holds (Domain, AppPolicy groups, Device, NextCheck, Version) with Last-Modified and the x-amz-meta-sign
// header the app reads. The stand-in has no signing key of the app's policy engine: the header carries the
// Base64 SHA-256 digest of the body, which the engine does not accept, so the app keeps its built-in
// policy as it does for any unsigned answer.
package com.pelsavio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PolicyServer extends StubHandler {
    public volatile String policy = "{\"Domain\": {},"
            + "\"AppPolicy\": {\"Global\": {\"com.whatsapp\": {\"action\": \"bypass\"}},"
            + "\"DirectPass\": {\"com.android.chrome\": {\"action\": \"proxy\"}},"
            + "\"TMMS\": {\"com.android.vending\": {\"action\": \"proxy\"}},"
            + "\"Ehime\": {}},"
            + "\"Device\": {},"
            + "\"NextCheck\": 86400,"
            + "\"Version\": 1000002}";
    public volatile long lastModified = System.currentTimeMillis();

    public PolicyServer() {
        super("/policy/");
    }

    public void setPolicy(String json) {
        policy = json;
        lastModified = System.currentTimeMillis();
    }

    @Override
    protected void serve(Request r) throws IOException {
        if (!r.method.equals("GET") || !(r.path.equals("1.0/android.json") || r.path.equals("beta/1.0/android.json"))) {
            notFound(r);
            return;
        }
        String body = policy;
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(lastModified)));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            r.exchange.getResponseHeaders().set("x-amz-meta-sign", Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        sendText(r, 200, "application/json; charset=utf-8", body);
    }
}
