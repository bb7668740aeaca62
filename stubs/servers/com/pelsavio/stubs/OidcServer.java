// Stand-in for the OpenID Connect provider that AppAuth uses in LoginOIDC (issuer = R.string.well_known_url
// + /auth/realms/Consumer/). Sign-in services are not rebuilt: this is a plain provider over the accounts
// of the Omega stand-in. It serves discovery (.well-known/openid-configuration), an authorization page (a
// form for e-mail and password; the code goes back to redirect_uri with the state), the token endpoint
// (authorization_code with PKCE, refresh_token, and the token exchange of an access token it issued;
// otherwise {"error":"invalid_token"} or invalid_grant), the end-session endpoint (drops the tokens of the
// id_token_hint's subject and redirects to post_logout_redirect_uri), userinfo and an empty key set.
// Access tokens are HS256 JWTs with the claims LoginOIDC reads: email, ConsumerAccountID and Signature
// (the account's secret that the Omega credential call accepts in place of the password).
package com.pelsavio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OidcServer extends StubHandler {
    public static final String REALM = "auth/realms/Consumer";
    private static final String CONNECT = REALM + "/protocol/openid-connect/";
    private static final long TOKEN_LIFETIME_S = 3600;

    private static final class Grant {
        String consumerAccountId;
        String clientId;
        String redirectUri;
        String nonce;
        String codeChallenge;
    }

    private final OmegaServer omega;
    /**
     * The HS256 key is random for each instance and is never handed out, since certs answers an
     * empty key set, so a client cannot check these signatures.
     */
    private final byte[] signingKey = randomHex(32).getBytes(StandardCharsets.US_ASCII);
    private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
    /** Access token to consumer account id. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    /** Refresh token to consumer account id. */
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();

    public OidcServer(OmegaServer omega) {
        super("/oidc/");
        this.omega = omega;
    }

    @Override
    protected void serve(Request r) throws IOException {
        String issuer = r.origin() + "/oidc/" + REALM;
        if (r.path.equals(REALM + "/.well-known/openid-configuration")) {
            JsonObject doc = new JsonObject();
            doc.addProperty("issuer", issuer);
            doc.addProperty("authorization_endpoint", issuer + "/protocol/openid-connect/auth");
            doc.addProperty("token_endpoint", issuer + "/protocol/openid-connect/token");
            doc.addProperty("end_session_endpoint", issuer + "/protocol/openid-connect/logout");
            doc.addProperty("userinfo_endpoint", issuer + "/protocol/openid-connect/userinfo");
            doc.addProperty("jwks_uri", issuer + "/protocol/openid-connect/certs");
            doc.add("response_types_supported", strings("code"));
            doc.add("subject_types_supported", strings("public"));
            doc.add("id_token_signing_alg_values_supported", strings("HS256"));
            doc.add("grant_types_supported", strings("authorization_code", "refresh_token",
                    "urn:ietf:params:oauth:grant-type:token-exchange"));
            doc.add("scopes_supported", strings("openid", "email", "profile", "offline_access"));
            doc.add("code_challenge_methods_supported", strings("S256", "plain"));
            sendJson(r, 200, doc);
        } else if (r.path.equals(CONNECT + "auth")) {
            authorize(r);
        } else if (r.path.equals(CONNECT + "token") && r.method.equals("POST")) {
            token(r, issuer);
        } else if (r.path.equals(CONNECT + "logout")) {
            logout(r);
        } else if (r.path.equals(CONNECT + "userinfo")) {
            String auth = r.header("Authorization");
            // Any token still in accessTokens passes here, whatever its exp claim, because this
            // stub never expires tokens; under RFC 6750 an expired token is refused with
            // invalid_token.
            String caid = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
            OmegaServer.Account account = caid == null ? null : omega.accounts.get(caid);
            if (account == null) {
                sendJson(r, 401, oauthError("invalid_token", "unknown access token"));
                return;
            }
            JsonObject info = new JsonObject();
            info.addProperty("sub", account.consumerAccountId);
            info.addProperty("email", account.email);
            info.addProperty("given_name", account.firstName);
            info.addProperty("family_name", account.lastName);
            sendJson(r, 200, info);
        } else if (r.path.equals(CONNECT + "certs")) {
            JsonObject keys = new JsonObject();
            keys.add("keys", new JsonArray());
            sendJson(r, 200, keys);
        } else {
            notFound(r);
        }
    }

    private void authorize(Request r) throws IOException {
        Map<String, String> p = r.method.equals("POST") ? r.form() : r.query;
        String clientId = value(p, "client_id");
        String redirectUri = value(p, "redirect_uri");
        if (clientId.isEmpty() || redirectUri.isEmpty() || !"code".equals(p.get("response_type"))) {
            sendText(r, 400, "text/plain; charset=utf-8", "client_id, redirect_uri and response_type=code are required");
            return;
        }
        OmegaServer.Account account = null;
        if (r.method.equals("POST")) {
            account = omega.signIn(value(p, "email"), value(p, "password"));
        }
        if (account == null) {
            StringBuilder hidden = new StringBuilder();
            for (String name : new String[]{"client_id", "redirect_uri", "response_type", "state", "nonce", "scope",
                    "code_challenge", "code_challenge_method", "login_hint"}) {
                hidden.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(escape(value(p, name))).append("\">");
            }
            sendText(r, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                    + (r.method.equals("POST") ? "<p>Wrong e-mail address or password.</p>" : "")
                    + "<form method=\"post\">" + hidden + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
            return;
        }
        Grant grant = new Grant();
        grant.consumerAccountId = account.consumerAccountId;
        grant.clientId = clientId;
        grant.redirectUri = redirectUri;
        grant.nonce = p.get("nonce");
        grant.codeChallenge = p.get("code_challenge");
        String code = randomHex(16);
        codes.put(code, grant);
        String state = value(p, "state");
        redirect(r, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (state.isEmpty() ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
    }

    private void token(Request r, String issuer) throws IOException {
        Map<String, String> p = r.form();
        String grantType = value(p, "grant_type");
        String clientId = value(p, "client_id");
        String caid;
        String nonce = null;
        if (grantType.equals("authorization_code")) {
            Grant grant = codes.remove(value(p, "code"));
            // The code is removed before the checks, so a failed redemption spends it. The
            // request's client_id is never compared with the grant's, and no client secret is
            // asked for, whereas RFC 6749 has the token endpoint make sure the code was issued to
            // that client.
            if (grant == null || !grant.redirectUri.equals(value(p, "redirect_uri")) || !verifier(grant, value(p, "code_verifier"))) {
                sendJson(r, 400, oauthError("invalid_grant", "unknown or used code"));
                return;
            }
            caid = grant.consumerAccountId;
            nonce = grant.nonce;
            clientId = grant.clientId;
        } else if (grantType.equals("refresh_token")) {
            caid = refreshTokens.get(value(p, "refresh_token"));
            if (caid == null) {
                sendJson(r, 400, oauthError("invalid_grant", "unknown refresh token"));
                return;
            }
        } else if (grantType.equals("urn:ietf:params:oauth:grant-type:token-exchange")) {
            // Any live access token of this server can be exchanged, and subject_token_type is not
            // read, although RFC 8693 makes it required.
            caid = accessTokens.get(value(p, "subject_token"));
            if (caid == null) {
                sendJson(r, 400, oauthError("invalid_token", "the subject token is not valid"));
                return;
            }
        } else {
            sendJson(r, 400, oauthError("unsupported_grant_type", grantType));
            return;
        }
        OmegaServer.Account account = omega.accounts.get(caid);
        if (account == null) {
            sendJson(r, 400, oauthError("invalid_grant", "the account no longer exists"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject access = claims(issuer, account, clientId, now);
        access.addProperty("typ", "Bearer");
        access.addProperty("email", account.email);
        access.addProperty("ConsumerAccountID", account.consumerAccountId);
        access.addProperty("Signature", account.signature);
        access.addProperty("jti", randomHex(8));
        String accessToken = jwt(access);
        accessTokens.put(accessToken, caid);
        String refreshToken = randomHex(24);
        refreshTokens.put(refreshToken, caid);
        JsonObject id = claims(issuer, account, clientId, now);
        id.addProperty("email", account.email);
        if (nonce != null && !nonce.isEmpty()) {
            id.addProperty("nonce", nonce);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME_S);
        answer.addProperty("refresh_token", refreshToken);
        answer.addProperty("id_token", jwt(id));
        answer.addProperty("scope", p.containsKey("scope") ? p.get("scope") : "openid email profile offline_access");
        sendJson(r, 200, answer);
    }

    private void logout(Request r) throws IOException {
        String hint = value(r.query, "id_token_hint");
        String[] parts = hint.split("\\.");
        if (parts.length >= 2) {
            try {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                String caid = str(com.google.gson.JsonParser.parseString(payload).getAsJsonObject(), "sub");
                // The hint's signature is not checked. post_logout_redirect_uri is redirected to
                // without being matched against a registered value, which OpenID Connect
                // RP-Initiated Logout requires.
                accessTokens.values().removeIf(caid::equals);
                refreshTokens.values().removeIf(caid::equals);
            } catch (RuntimeException e) {
                // an unreadable hint ends no session
            }
        }
        String target = value(r.query, "post_logout_redirect_uri");
        if (target.isEmpty()) {
            sendText(r, 200, "text/html; charset=utf-8", "<html><body><p>Signed out.</p></body></html>");
            return;
        }
        String state = value(r.query, "state");
        redirect(r, target + (state.isEmpty() ? "" : (target.contains("?") ? "&" : "?") + "state=" + URLEncoder.encode(state, "UTF-8")));
    }

    private static boolean verifier(Grant grant, String verifier) {
        if (grant.codeChallenge == null || grant.codeChallenge.isEmpty()) {
            return true;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            String s256 = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
            // Either form matches whatever code_challenge_method the client sent, because
            // authorize does not store the method. RFC 7636 compares only by the method the client
            // named, and uses plain when none was named.
            return grant.codeChallenge.equals(s256) || grant.codeChallenge.equals(verifier);
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonObject claims(String issuer, OmegaServer.Account account, String clientId, long now) {
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", issuer);
        claims.addProperty("sub", account.consumerAccountId);
        claims.addProperty("aud", clientId.isEmpty() ? "PWP_ANDROID" : clientId);
        claims.addProperty("azp", clientId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + TOKEN_LIFETIME_S);
        return claims;
    }

    private String jwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return input + "." + b64.encodeToString(mac.doFinal(input.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return json;
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String v : values) {
            array.add(v);
        }
        return array;
    }

    private static String value(Map<String, String> map, String key) {
        String v = map.get(key);
        return v == null ? "" : v;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
