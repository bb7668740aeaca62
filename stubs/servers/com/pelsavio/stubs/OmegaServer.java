// Stand-in for the account and licence server ("Omega", ServiceConfig.HTTP_OMEGA_URL = .../omega/v1/).
// The account endpoints do the real work on the accounts it holds in memory: app access token, create an
// account, account information by e-mail or by consumer account id, credentials (create for e-mail and
// password, list by client token, delete, choose), password check and licence mails (recorded). The SKU
// list names the products the purchase page expects. Every licence endpoint (seat registration, seat sync,
// trial licence sign-in, full licence on a seat, the transfer list, licence from an in-app subscription)
// always refuses with HTTP 402 {"error":"license_refused"}: the jobs turn it into their .erro broadcast
// (errno 402, the generic error path of the screens). The omega_auth2 signature is not verified; only
// the access token in it must be one this server issued.
package com.pelsavio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OmegaServer extends StubHandler {
    /** Status of every licence refusal. */
    public static final int LICENSE_REFUSED = 402;

    public static final class Account {
        public String consumerAccountId;
        public String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String phone = "";
        public String countryId = "";
        public String subscribeFlag = "";
        /** The secret the OIDC stand-in puts in its access tokens ("Signature"); signs the account in like its password. */
        public String signature;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("consumer_account_id", consumerAccountId);
            json.addProperty("email", email);
            json.addProperty("first_name", firstName);
            json.addProperty("last_name", lastName);
            json.addProperty("phone", phone);
            if (!phone.isEmpty()) {
                json.addProperty("passwordless_sms_phone_number", phone);
            }
            json.addProperty("country_id", countryId);
            json.addProperty("subscribe_flag", subscribeFlag);
            return json;
        }
    }

    public static final class Credential {
        public String credentialId;
        public String consumerAccountId;
        public String clientToken;
        public String applicationId;
        public long expiry;
        public boolean chosen;
    }

    /** By consumer account id. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    public final Map<String, Credential> credentials = new ConcurrentHashMap<String, Credential>();
    /** Access token to its secret, as issued by api_auth.access_token. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    /** The licence mails asked for (account.emails bodies). */
    public final List<JsonObject> sentEmails = new ArrayList<JsonObject>();
    private int nextAccount = 1;

    public OmegaServer() {
        super("/omega/");
    }

    /** Adds an account as account.accounts would; returns it. */
    public synchronized Account createAccount(String email, String password, String firstName, String lastName) {
        Account account = new Account();
        account.consumerAccountId = String.format("CA%08d", nextAccount++);
        account.email = email;
        account.password = password;
        account.firstName = firstName == null ? "" : firstName;
        account.lastName = lastName == null ? "" : lastName;
        account.signature = randomHex(16);
        accounts.put(account.consumerAccountId, account);
        return account;
    }

    public Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** The account of a sign-in: e-mail and password, or consumer account id and its OIDC signature. */
    public Account signIn(String emailOrId, String secret) {
        Account byEmail = findByEmail(emailOrId);
        if (byEmail != null && byEmail.password.equals(secret)) {
            return byEmail;
        }
        Account byId = accounts.get(emailOrId);
        if (byId != null && byId.signature.equals(secret)) {
            return byId;
        }
        return null;
    }

    @Override
    protected void serve(Request r) throws IOException {
        String endpoint = r.path.startsWith("v1/") ? r.path.substring(3) : r.path;
        if (endpoint.equals("api_auth.access_token") && r.method.equals("POST")) {
            issueAccessToken(r);
            return;
        }
        if (!isSigned(r)) {
            sendJson(r, 401, error("unauthorized", "omega_auth2 with an access token of this server is required"));
            return;
        }
        if (endpoint.startsWith("license.")) {
            serveLicense(r, endpoint);
            return;
        }
        switch (r.method + " " + endpoint) {
            case "POST account.accounts":
                createAccount(r);
                break;
            case "GET account.accounts":
                queryAccount(r);
                break;
            case "POST account.credentials":
                createCredential(r);
                break;
            case "GET account.credentials":
                listCredentials(r);
                break;
            case "DELETE account.credentials":
                deleteCredential(r);
                break;
            case "PUT account.credentials.choice":
                chooseCredential(r);
                break;
            case "POST account.password_check": {
                JsonObject body = r.json();
                Account account = findByEmail(str(body, "email"));
                if (account != null && account.password.equals(str(body, "password"))) {
                    sendJson(r, 200, account.toJson());
                } else {
                    sendJson(r, 403, error("wrong_password", "wrong account or password"));
                }
                break;
            }
            case "POST account.emails": {
                JsonObject body = r.json();
                synchronized (sentEmails) {
                    sentEmails.add(body);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("email_type_name", str(body, "email_type_name"));
                answer.addProperty("queued", true);
                sendJson(r, 201, answer);
                break;
            }
            default:
                notFound(r);
        }
    }

    private void issueAccessToken(Request r) throws IOException {
        JsonObject body = r.json();
        if (str(body, "app_key").isEmpty() || str(body, "app_secret").isEmpty()) {
            sendJson(r, 403, error("forbidden", "app_key and app_secret are required"));
            return;
        }
        String token = randomHex(16);
        String secret = randomHex(16);
        // Tokens stay in this map for the life of the server, so the expires_in of 3600 sent below
        // is never enforced.
        accessTokens.put(token, secret);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_secret_key", secret);
        answer.addProperty("expires_in", 3600);
        sendJson(r, 201, answer);
    }

    /** "omega_auth2 " + an access token this server issued + the HMAC (not checked). */
    private boolean isSigned(Request r) {
        String auth = r.header("authorization");
        if (auth == null || !auth.startsWith("omega_auth2 ")) {
            return false;
        }
        String rest = auth.substring("omega_auth2 ".length());
        for (String token : accessTokens.keySet()) {
            if (rest.startsWith(token)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void createAccount(Request r) throws IOException {
        JsonObject body = r.json();
        String email = str(body, "email");
        String password = str(body, "password");
        if (email.isEmpty() || password.isEmpty()) {
            sendJson(r, 400, error("bad_request", "email and password are required"));
            return;
        }
        if (findByEmail(email) != null) {
            sendJson(r, 409, error("account_exists", "an account with this e-mail exists"));
            return;
        }
        Account account = createAccount(email, password, str(body, "firstName"), str(body, "lastName"));
        account.phone = str(body, "phone");
        account.countryId = str(body, "countryId");
        account.subscribeFlag = str(body, "subscribeFlag");
        sendJson(r, 201, account.toJson());
    }

    private void queryAccount(Request r) throws IOException {
        Account account = null;
        if (r.query.containsKey("email")) {
            account = findByEmail(r.query.get("email"));
        } else if (r.query.containsKey("consumer_account_id")) {
            String id = r.query.get("consumer_account_id");
            account = accounts.get(id);
            // The SSO page asks for an account signed in at the OIDC stand-in as "<id>.<its signature>"
            // (OIDCToken.getCAID) and takes the answer only under that name.
            String[] oidc = id.split("\\.", 2);
            Account signedIn = oidc.length == 2 ? accounts.get(oidc[0]) : null;
            if (signedIn != null && signedIn.signature.equals(oidc[1])) {
                JsonObject json = signedIn.toJson();
                json.addProperty("consumer_account_id", id);
                sendJson(r, 200, json);
                return;
            }
        }
        if (account == null) {
            sendJson(r, 404, error("not_found", "no such account"));
        } else {
            sendJson(r, 200, account.toJson());
        }
    }

    private void createCredential(Request r) throws IOException {
        JsonObject body = r.json();
        Account account = signIn(str(body, "email"), str(body, "password"));
        if (account == null) {
            sendJson(r, 403, error("wrong_password", "wrong account or password"));
            return;
        }
        Credential credential = new Credential();
        credential.credentialId = randomHex(12);
        credential.consumerAccountId = account.consumerAccountId;
        String clientToken = str(body, "client_token");
        credential.clientToken = clientToken.isEmpty() ? randomHex(16) : clientToken;
        credential.applicationId = str(body, "application_id");
        // The 30-day expiry is only reported back to the client; no endpoint here checks it.
        credential.expiry = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        credentials.put(credential.credentialId, credential);
        JsonObject answer = new JsonObject();
        answer.addProperty("credential_id", credential.credentialId);
        answer.addProperty("consumer_account_id", credential.consumerAccountId);
        answer.addProperty("client_token", credential.clientToken);
        answer.addProperty("expiry", String.valueOf(credential.expiry));
        sendJson(r, 201, answer);
    }

    private void listCredentials(Request r) throws IOException {
        String clientToken = r.query.get("client_token");
        JsonArray list = new JsonArray();
        for (Credential credential : credentials.values()) {
            Account account = accounts.get(credential.consumerAccountId);
            if (account != null && credential.clientToken.equals(clientToken)) {
                JsonObject item = new JsonObject();
                item.addProperty("credential_id", credential.credentialId);
                item.addProperty("consumer_account_id", credential.consumerAccountId);
                item.addProperty("application_id", credential.applicationId);
                item.addProperty("chosen", credential.chosen);
                JsonObject info = new JsonObject();
                info.addProperty("email", account.email);
                info.addProperty("first_name", account.firstName);
                info.addProperty("last_name", account.lastName);
                item.add("account_info", info);
                list.add(item);
            }
        }
        sendJson(r, 200, list);
    }

    private void deleteCredential(Request r) throws IOException {
        String id = str(r.json(), "credential_id");
        if (credentials.remove(id) == null) {
            sendJson(r, 404, error("not_found", "no such credential"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("credential_id", id);
        answer.addProperty("deleted", true);
        sendJson(r, 200, answer);
    }

    private void chooseCredential(Request r) throws IOException {
        Credential credential = credentials.get(str(r.json(), "credential_id"));
        if (credential == null) {
            sendJson(r, 404, error("not_found", "no such credential"));
            return;
        }
        for (Credential other : credentials.values()) {
            if (other.clientToken.equals(credential.clientToken)) {
                other.chosen = other == credential;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("credential_id", credential.credentialId);
        answer.addProperty("application_id", str(r.json(), "application_id"));
        sendJson(r, 200, answer);
    }

    private void serveLicense(Request r, String endpoint) throws IOException {
        if (r.method.equals("GET") && endpoint.equals("license.skus")) {
            sendJson(r, 200, skus(r.query));
            return;
        }
        if (r.method.equals("DELETE") && endpoint.equals("license.seats")) {
            // Signing a device out of its seat: this server never grants a seat, so none is held.
            JsonObject answer = new JsonObject();
            answer.addProperty("device_guid", str(r.json(), "device_guid"));
            answer.addProperty("released", false);
            sendJson(r, 200, answer);
            return;
        }
        // Seat registration and sync, trial licence sign-in, full licence on a seat, the transfer
        // list and a licence from an in-app subscription: always refused.
        sendJson(r, LICENSE_REFUSED, error("license_refused", "this server grants no licence"));
    }

    /** The selling SKUs: the JP Google Play products (channel G) or the global plans (1 and 5 seats, monthly and yearly). */
    private static JsonArray skus(Map<String, String> query) {
        JsonArray list = new JsonArray();
        if ("G".equals(query.get("channel_id"))) {
            list.add(sku("wvmoan_jp_gp_armonthly", "JP", "M", "1", "Y", 3, 1));
            list.add(sku("wvmoan_jp_gp_aryearly", "JP", "Y", "1", "Y", 3, 2));
            list.add(sku("wvmoan_jp_gp_1yr", "JP", "Y", "1", "N", 3, 3));
            list.add(sku("wvmoan_jp_gp_2yr", "JP", "Y", "2", "N", 3, 4));
            list.add(sku("wvmoan_jp_gp_renew_1yr", "JP", "Y", "1", "N", 3, 5));
            list.add(sku("wvmoan_jp_gp_renew_2yr", "JP", "Y", "2", "N", 3, 6));
        } else {
            list.add(sku("pwp_gp_1s_monthly", "GLOBAL", "M", "1", "Y", 1, 1));
            list.add(sku("pwp_gp_1s_yearly", "GLOBAL", "Y", "1", "Y", 1, 2));
            list.add(sku("pwp_gp_5s_monthly", "GLOBAL", "M", "1", "Y", 5, 3));
            list.add(sku("pwp_gp_5s_yearly", "GLOBAL", "Y", "1", "Y", 5, 4));
        }
        return list;
    }

    private static JsonObject sku(String productId, String region, String unit, String period, String autoRenew, int seats, int priority) {
        JsonObject sku = new JsonObject();
        sku.addProperty("sku_id", "SKU-" + productId);
        sku.addProperty("sku_name", productId);
        sku.addProperty("region", region);
        sku.addProperty("license_type", "F");
        sku.addProperty("key_type", "S");
        sku.addProperty("channel_id", "G");
        sku.addProperty("channel_sku_id", productId);
        sku.addProperty("license_period", period);
        sku.addProperty("license_unit", unit);
        sku.addProperty("license_rule", "");
        sku.addProperty("expiry_timezone", "UTC");
        sku.addProperty("is_auto_renew", autoRenew);
        sku.addProperty("pids", "");
        sku.addProperty("max_seats", seats);
        sku.addProperty("expiry_grace_period", "0");
        sku.addProperty("trial_period", "0");
        sku.addProperty("sell_priority", String.valueOf(priority));
        sku.addProperty("is_selling", "true");
        return sku;
    }
}
