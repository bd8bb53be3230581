package com.obdator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the hosted Strada service (…/StradaSvc/) that the engine's StradaInterface and
 * CloudCommImpl call: URL classification (2.0/LookupUrl), app lookups (2.0/LookupApps,
 * 2.0/ScanApps), device info (2.0/SendDeviceInfo), the licence check (CheckLicense), the
 * diagnostics call (diag), the account calls (CreateAccount, VerifyAccount, ChangePassword,
 * OrderNotification, GetLicenseRenewUrl, EulaAccepted) and the keycode service's
 * 1/GetDeviceKeycode. It runs on a free loopback port; the engine reaches it through its own
 * setting, LmBaseConsumer.setLicenseServer(url()).
 *
 * It is a licence server that never grants: CheckLicense always refuses (the account's failure
 * when credentials come along, else the keycode's refusal listed in strada-keycodes.txt, else an
 * invalid keycode), OrderNotification records the order but verifies none, GetDeviceKeycode finds
 * no keycode. The accounts are a plain sign-in store: it keeps the accounts it was given and
 * answers from what it was sent. Hosts and categories come from strada-hosts.txt, app detections
 * from strada-apps.txt, all kept beside this file.
 */
public final class StradaServer extends StandinServer {

    private static final String REQUEST_DEVICE_INFO = "REQUEST_DEVICE_INFO";

    /** Host (or parent domain) to its classification; "*" is every other host. */
    private final Map<String, JsonObject> m_hosts = new HashMap<String, JsonObject>();
    /** Keycodes the licence server knows to their refusal: status and message. */
    private final Map<String, String[]> m_keycodes = new HashMap<String, String[]>();
    /** App md5 to its detection: malwareType (0 = known clean) and malwareName. */
    private final Map<String, JsonObject> m_apps = new HashMap<String, JsonObject>();

    private final Map<String, String> m_accounts = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, Integer> m_eulas = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final List<JsonObject> m_orders = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<String> m_deviceInfos = Collections.synchronizedList(new ArrayList<String>());

    private StradaServer() throws IOException {
        for (String[] f : readData("strada-hosts.txt")) {
            // host reputation a1cat catid:conf[,catid:conf...]
            JsonObject entry = new JsonObject();
            entry.addProperty("reputation", Integer.parseInt(f[1]));
            entry.addProperty("a1cat", Integer.parseInt(f[2]));
            JsonArray cats = new JsonArray();
            for (String cat : f[3].split(",")) {
                JsonObject c = new JsonObject();
                c.addProperty("catid", Integer.parseInt(cat.split(":")[0]));
                c.addProperty("conf", Integer.parseInt(cat.split(":")[1]));
                cats.add(c);
            }
            entry.add("cats", cats);
            m_hosts.put(f[0].toLowerCase(Locale.US), entry);
        }
        for (String[] f : readData("strada-keycodes.txt")) {
            // keycode status message
            m_keycodes.put(f[0].toUpperCase(Locale.US), new String[] {f[1], f[2] + (f.length > 3 ? " " + f[3] : "")});
        }
        for (String[] f : readData("strada-apps.txt")) {
            // md5 malwareType malwareName
            JsonObject app = new JsonObject();
            app.addProperty("md5", f[0].toLowerCase(Locale.US));
            app.addProperty("malwareType", Integer.parseInt(f[1]));
            app.addProperty("malwareName", f[2]);
            m_apps.put(f[0].toLowerCase(Locale.US), app);
        }
        createContext("/StradaSvc/", this::handle);
    }

    /** Starts a Strada stand-in on a free loopback port. */
    public static StradaServer start() throws IOException {
        StradaServer server = new StradaServer();
        server.startServing();
        return server;
    }

    /** The value for LmBaseConsumer.setLicenseServer: http://host:port. */
    public String url() {
        return root();
    }

    /** The password kept for an account, or null when no such account was created. */
    public String accountPassword(String username) {
        return m_accounts.get(username);
    }

    /** The EULA version last accepted by a device, or null. */
    public Integer eulaVersion(String deviceId) {
        return m_eulas.get(deviceId);
    }

    /** The order notifications received, as sent. */
    public List<JsonObject> orders() {
        return new ArrayList<JsonObject>(m_orders);
    }

    /** The device info documents received, as sent. */
    public List<String> deviceInfos() {
        return new ArrayList<String>(m_deviceInfos);
    }

    private List<String[]> readData(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                StradaServer.class.getResourceAsStream(name), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    rows.add(line.split("\\s+", 4));
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    private void handle(Exchange exchange) throws IOException {
        try {
            String call = exchange.getRequestPath().substring("/StradaSvc/".length());
            if (call.equals("1/GetDeviceKeycode")) {
                // The keycode service hands out no keycodes: no device is known to it.
                reply(exchange, 404, null);
                return;
            }
            if (query(exchange, "apiKey") == null || query(exchange, "apiKey").isEmpty()) {
                reply(exchange, 403, null);
                return;
            }
            if (call.equals("diag")) {
                reply(exchange, 200, "StradaSvc up; apiKey " + query(exchange, "apiKey"));
                return;
            }
            if (call.equals("2.0/SendDeviceInfo")) {
                sendDeviceInfo(exchange, readBody(exchange));
                return;
            }
            JsonObject request = readObject(exchange);
            JsonObject auth = request == null ? null : request.getAsJsonObject("authRequest");
            if (auth == null || string(auth, "kc") == null) {
                reply(exchange, 400, null);
                return;
            }
            switch (call) {
                case "CheckLicense": checkLicense(exchange, request); break;
                case "CreateAccount": createAccount(exchange, request); break;
                case "VerifyAccount": verifyAccount(exchange, request); break;
                case "ChangePassword": changePassword(exchange, request); break;
                case "OrderNotification": orderNotification(exchange, request); break;
                case "GetLicenseRenewUrl":
                    reply(exchange, 200, root() + "/renew?kc=" + string(auth, "kc") + "&lang=" + string(auth, "lang"));
                    break;
                case "EulaAccepted": eulaAccepted(exchange, request, auth); break;
                case "2.0/LookupUrl": lookupUrl(exchange, request); break;
                case "2.0/LookupApps": lookupApps(exchange, request); break;
                case "2.0/ScanApps": scanApps(exchange, request); break;
                default: reply(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, null);
        }
    }

    private static JsonObject result(int status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        if (message != null) {
            result.addProperty("message", message);
        }
        return result;
    }

    /**
     * Never grants. Credentials that came along are checked first (no such account: 155, wrong
     * password: 161), then the keycode: a known one gets its refusal from strada-keycodes.txt,
     * any other is invalid (1).
     */
    private void checkLicense(Exchange exchange, JsonObject request) throws IOException {
        String username = string(request, "username");
        JsonObject response = new JsonObject();
        if (username != null && !m_accounts.containsKey(username)) {
            response.add("Result", result(155, "No account exists for " + username));
        } else if (username != null && !m_accounts.get(username).equals(string(request, "password"))) {
            response.add("Result", result(161, "Password invalid for " + username));
        } else {
            String keycode = string(request.getAsJsonObject("authRequest"), "kc").replace("-", "").toUpperCase(Locale.US);
            String[] refusal = m_keycodes.get(keycode);
            response.add("Result", refusal == null ? result(1, "Invalid keycode " + keycode)
                    : result(Integer.parseInt(refusal[0]), refusal[1] + " " + keycode));
        }
        response.addProperty("AccountStatus", username == null ? "None" : m_accounts.containsKey(username) ? "Exists" : "None");
        reply(exchange, 200, response);
    }

    private void createAccount(Exchange exchange, JsonObject request) throws IOException {
        String username = string(request, "username");
        String password = string(request, "password");
        if (username == null || username.indexOf('@') < 1 || password == null || password.isEmpty()) {
            reply(exchange, 200, result(151, "Invalid email address or password"));
        } else if (m_accounts.containsKey(username)) {
            reply(exchange, 200, result(2, "Account already exists: " + username));
        } else {
            m_accounts.put(username, password);
            reply(exchange, 200, result(0, "Account created: " + username));
        }
    }

    private boolean signsIn(JsonObject request, String passwordField) {
        String username = string(request, "username");
        String password = string(request, passwordField);
        return username != null && password != null && password.equals(m_accounts.get(username));
    }

    private void verifyAccount(Exchange exchange, JsonObject request) throws IOException {
        reply(exchange, 200, signsIn(request, "password") ? result(0, "OK")
                : result(1, "URFM304 Login failed for " + string(request, "username")));
    }

    private void changePassword(Exchange exchange, JsonObject request) throws IOException {
        if (!signsIn(request, "currentPassword")) {
            reply(exchange, 200, result(1, "URFM304 Login failed for " + string(request, "username")));
        } else if (string(request, "newPassword") == null || string(request, "newPassword").isEmpty()) {
            reply(exchange, 200, result(2, "New password missing"));
        } else {
            m_accounts.put(string(request, "username"), string(request, "newPassword"));
            reply(exchange, 200, result(0, "Password changed"));
        }
    }

    /** Keeps the order but verifies no purchase: status 0, never the 1 of an accepted order. */
    private void orderNotification(Exchange exchange, JsonObject request) throws IOException {
        m_orders.add(request);
        reply(exchange, 200, result(0, "Order " + string(request, "googleOrderNumber") + " could not be verified"));
    }

    private void eulaAccepted(Exchange exchange, JsonObject request, JsonObject auth) throws IOException {
        JsonObject response = new JsonObject();
        JsonElement version = request.get("eulaAccepted");
        if (version == null || version.getAsInt() <= 0) {
            response.addProperty("ErrorCode", 1);
            response.addProperty("ErrorMessage", "No EULA version " + version);
        } else {
            m_eulas.put(string(auth, "deviceId"), version.getAsInt());
            response.addProperty("ErrorCode", 0);
            response.addProperty("ErrorMessage", "");
            response.addProperty("ResponseData", String.valueOf(version.getAsInt()));
        }
        reply(exchange, 200, response);
    }

    /**
     * Classifies by the URL's host, or the nearest parent domain listed; other hosts get the "*"
     * entry. Text with no host is "not a url": reputation 0, one uncategorized zero-confidence
     * category.
     */
    private void lookupUrl(Exchange exchange, JsonObject request) throws IOException {
        String url = string(request, "url");
        String host = null;
        try {
            host = new URI(url.contains("://") ? url : "http://" + url).getHost();
        } catch (Exception e) {
            // no host: not a url
        }
        JsonObject response;
        if (host == null || !host.contains(".")) {
            response = new JsonObject();
            response.addProperty("reputation", 0);
            response.addProperty("a1cat", 0);
            JsonArray cats = new JsonArray();
            JsonObject none = new JsonObject();
            none.addProperty("catid", 0);
            none.addProperty("conf", 0);
            cats.add(none);
            response.add("cats", cats);
        } else {
            host = host.toLowerCase(Locale.US);
            while (!m_hosts.containsKey(host) && host.contains(".")) {
                host = host.substring(host.indexOf('.') + 1);
            }
            response = m_hosts.containsKey(host) ? m_hosts.get(host).deepCopy() : m_hosts.get("*").deepCopy();
        }
        response.addProperty("url", url);
        reply(exchange, 200, response);
    }

    /**
     * Known md5s come back in appDetails (with onlyDetections, detections only); the rest are
     * unknownMd5s. Until this device has sent its device info, the reply asks for it.
     */
    private void lookupApps(Exchange exchange, JsonObject request) throws IOException {
        JsonArray details = new JsonArray();
        JsonArray unknown = new JsonArray();
        boolean onlyDetections = request.has("onlyDetections") && request.get("onlyDetections").getAsBoolean();
        for (JsonElement md5 : request.getAsJsonArray("md5s")) {
            JsonObject app = m_apps.get(md5.getAsString().toLowerCase(Locale.US));
            if (app == null) {
                unknown.add(md5.getAsString());
            } else if (!onlyDetections || app.get("malwareType").getAsInt() != 0) {
                details.add(app);
            }
        }
        JsonObject response = new JsonObject();
        response.add("unknownMd5s", unknown);
        response.add("appDetails", details);
        askForDeviceInfo(exchange, request);
        reply(exchange, 200, response);
    }

    /**
     * Answers each app by its md5 from the data; an app it had no data for is kept as known
     * clean, so a later LookupApps no longer lists it as unknown.
     */
    private void scanApps(Exchange exchange, JsonObject request) throws IOException {
        JsonArray details = new JsonArray();
        boolean onlyDetections = request.has("onlyDetections") && request.get("onlyDetections").getAsBoolean();
        for (JsonElement element : request.getAsJsonArray("apps")) {
            if (!element.isJsonObject() || string(element.getAsJsonObject(), "md5") == null) {
                continue;
            }
            String md5 = string(element.getAsJsonObject(), "md5").toLowerCase(Locale.US);
            JsonObject app = m_apps.get(md5);
            if (app == null) {
                app = new JsonObject();
                app.addProperty("md5", md5);
                app.addProperty("malwareType", 0);
                app.addProperty("malwareName", "");
                m_apps.put(md5, app);
            }
            if (!onlyDetections || app.get("malwareType").getAsInt() != 0) {
                details.add(app);
            }
        }
        JsonObject response = new JsonObject();
        response.add("unknownMd5s", new JsonArray());
        response.add("appDetails", details);
        askForDeviceInfo(exchange, request);
        reply(exchange, 200, response);
    }

    /**
     * Asks the calling device (authRequest.deviceId) for its device info until a document it was
     * sent names that device (os_info.device_id, the same unique device id the engine puts in
     * its authRequest).
     */
    private void askForDeviceInfo(Exchange exchange, JsonObject request) {
        String deviceId = string(request.getAsJsonObject("authRequest"), "deviceId");
        for (String sent : deviceInfos()) {
            JsonObject info = parse(sent).getAsJsonObject();
            JsonElement os = info.get("os_info");
            if (deviceId != null && os != null && os.isJsonObject() && deviceId.equals(string(os.getAsJsonObject(), "device_id"))) {
                return;
            }
        }
        exchange.setResponseHeader(REQUEST_DEVICE_INFO, "1");
    }

    private void sendDeviceInfo(Exchange exchange, String body) throws IOException {
        JsonElement info = parse(body);
        if (info == null || !info.isJsonObject()) {
            reply(exchange, 200, result(1, "Device info is not a JSON object"));
        } else {
            m_deviceInfos.add(body);
            reply(exchange, 200, result(0, "OK"));
        }
    }
}
