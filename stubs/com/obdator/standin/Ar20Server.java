package com.obdator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the hosted AR20 REST API that the generated clients (com.obdator.generated.ar20
 * .api) call: /Determine, /MobileDefinition, /PushToken (PUT stores a device's token, POST lists
 * the tokens of devices), /IPM, /Reqs (POST asks for data, PUT closes a request), /Req (the data
 * uploads) and /PerformanceStats, all under url(); beside them, at definitionsUrl(), the
 * definitions file the engine's ScannerLocal downloads, made from the same definitions. It runs
 * on a free loopback port; the SDK reaches it through AdAPI.initInstance with url() for each
 * service, after WrSdkCertificateFactory.addCertificate for host().
 *
 * Determinations, definitions, the data it asks for and the in-product messages come from
 * ar20-data.json beside this file; a file it has no determination for is U. It keeps the push
 * tokens it is sent and the requests it hands out. Calls without a token (the header, or the
 * Token inside the auth header of /MobileDefinition) get 401; it
 * cannot tell a token the auth service issued from another, so any token passes.
 */
public final class Ar20Server extends StandinServer {

    private final List<JsonObject> m_hashes = new ArrayList<JsonObject>();
    private final Map<Integer, JsonObject> m_definitions = new HashMap<Integer, JsonObject>();
    private final JsonArray m_reqTemplates;
    private final JsonArray m_ipm;
    private final String m_definitionsVersion;

    private final Map<String, String> m_pushTokens = Collections.synchronizedMap(new HashMap<String, String>());
    /** The requests handed out, by id: sha1 and req. */
    private final Map<String, JsonObject> m_reqs = Collections.synchronizedMap(new HashMap<String, JsonObject>());

    private Ar20Server() throws IOException {
        InputStreamReader reader = new InputStreamReader(
                Ar20Server.class.getResourceAsStream("ar20-data.json"), StandardCharsets.UTF_8);
        JsonObject data;
        try {
            data = GSON.fromJson(reader, JsonObject.class);
        } finally {
            reader.close();
        }
        for (JsonElement hash : data.getAsJsonArray("hashes")) {
            m_hashes.add(hash.getAsJsonObject());
        }
        for (JsonElement definition : data.getAsJsonArray("definitions")) {
            m_definitions.put(definition.getAsJsonObject().get("id").getAsInt(), definition.getAsJsonObject());
        }
        m_reqTemplates = data.getAsJsonArray("reqs");
        m_ipm = data.getAsJsonArray("ipm");
        m_definitionsVersion = data.get("definitionsVersion").getAsString();
        createContext("/v1/", this::handle);
        createContext("/definitions", this::definitionsFile);
    }

    /** Starts an AR20 stand-in on a free loopback port. */
    public static Ar20Server start() throws IOException {
        Ar20Server server = new Ar20Server();
        server.startServing();
        return server;
    }

    /** The base URL of every AR20 service here: http://host:port/v1. */
    public String url() {
        return root() + "/v1";
    }

    /** Where the definitions file is served, for Definitions.setDefinitionsURL. */
    public String definitionsUrl() {
        return root() + "/definitions";
    }

    public String pushToken(String deviceId) {
        return m_pushTokens.get(deviceId);
    }

    /** {"version":…,"definitions":[{"id","name","category","customType"}]}, as ScannerLocal reads it. */
    private void definitionsFile(Exchange exchange) throws IOException {
        JsonArray definitions = new JsonArray();
        for (JsonObject definition : m_definitions.values()) {
            JsonObject entry = new JsonObject();
            entry.add("id", definition.get("id"));
            entry.add("name", definition.get("name"));
            entry.add("category", definition.get("categoryId"));
            entry.addProperty("customType", "");
            definitions.add(entry);
        }
        JsonObject file = new JsonObject();
        file.addProperty("version", m_definitionsVersion);
        file.add("definitions", definitions);
        reply(exchange, 200, file);
    }

    private void handle(Exchange exchange) throws IOException {
        try {
            String call = exchange.getRequestMethod() + " " + exchange.getRequestPath().substring("/v1".length());
            if (call.equals("POST /PushToken")) {
                listPushTokens(exchange);
                return;
            }
            if (call.equals("GET /MobileDefinition") ? !authCarriesToken(exchange) : !hasHeader(exchange, "token")) {
                reply(exchange, 401, null);
                return;
            }
            switch (call) {
                case "POST /Determine": determine(exchange); break;
                case "GET /MobileDefinition": mobileDefinition(exchange); break;
                case "PUT /PushToken": putPushToken(exchange); break;
                case "POST /IPM": ipm(exchange); break;
                case "POST /Reqs": postReqs(exchange); break;
                case "PUT /Reqs": putReqs(exchange); break;
                case "POST /Req": uploadReq(exchange); break;
                case "POST /PerformanceStats": performanceStats(exchange); break;
                default: reply(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, null);
        }
    }

    private static boolean hasHeader(Exchange exchange, String name) {
        String value = exchange.getRequestHeader(name);
        return value != null && !value.isEmpty();
    }

    /** The auth header of /MobileDefinition is base64 JSON with the token at IData.Token. */
    private static boolean authCarriesToken(Exchange exchange) {
        if (!hasHeader(exchange, "auth")) {
            return false;
        }
        JsonElement auth = parse(new String(Base64.getDecoder().decode(
                exchange.getRequestHeader("auth")), StandardCharsets.UTF_8));
        JsonObject data = auth != null && auth.isJsonObject() ? auth.getAsJsonObject().getAsJsonObject("IData") : null;
        return string(data, "Token") != null && !string(data, "Token").isEmpty();
    }

    private JsonObject known(JsonObject hashSet) {
        for (JsonObject hash : m_hashes) {
            for (String name : new String[] {"sha1", "md5", "sha256"}) {
                if (string(hashSet, name) != null && string(hashSet, name).equalsIgnoreCase(string(hash, name))) {
                    return hash;
                }
            }
        }
        return null;
    }

    private void determine(Exchange exchange) throws IOException {
        JsonObject request = readObject(exchange);
        if (request == null || !request.has("hashsets")) {
            reply(exchange, 400, null);
            return;
        }
        JsonArray determinations = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("hashsets")) {
            JsonObject hashSet = element.getAsJsonObject();
            JsonObject hash = known(hashSet);
            JsonObject determination = new JsonObject();
            determination.addProperty("sha1", string(hashSet, "sha1"));
            if (hash == null) {
                determination.addProperty("determination", "U");
            } else {
                for (String name : new String[] {"determination", "kind", "spyid", "spycategory"}) {
                    if (hash.has(name)) {
                        determination.add(name, hash.get(name));
                    }
                }
            }
            determinations.add(determination);
        }
        reply(exchange, 200, determinations);
    }

    private void mobileDefinition(Exchange exchange) throws IOException {
        JsonArray definitions = new JsonArray();
        String ids = query(exchange, "spyIds");
        if (ids != null) {
            for (String id : ids.split(",")) {
                JsonObject definition = m_definitions.get(Integer.valueOf(id.trim()));
                if (definition != null) {
                    definitions.add(definition);
                }
            }
        }
        reply(exchange, 200, definitions);
    }

    private void putPushToken(Exchange exchange) throws IOException {
        JsonObject pushToken = readObject(exchange);
        if (string(pushToken, "deviceId") == null || string(pushToken, "token") == null) {
            reply(exchange, 400, null);
            return;
        }
        m_pushTokens.put(string(pushToken, "deviceId"), string(pushToken, "token"));
        reply(exchange, 204, null);
    }

    private void listPushTokens(Exchange exchange) throws IOException {
        if (!hasHeader(exchange, "ApiKey")) {
            reply(exchange, 401, null);
            return;
        }
        JsonElement deviceIds = parse(readBody(exchange));
        if (deviceIds == null || !deviceIds.isJsonArray()) {
            reply(exchange, 400, null);
            return;
        }
        JsonArray tokens = new JsonArray();
        for (JsonElement deviceId : deviceIds.getAsJsonArray()) {
            String token = m_pushTokens.get(deviceId.getAsString());
            if (token != null) {
                JsonObject pushToken = new JsonObject();
                pushToken.addProperty("token", token);
                pushToken.addProperty("deviceId", deviceId.getAsString());
                tokens.add(pushToken);
            }
        }
        reply(exchange, 200, tokens);
    }

    /** The message for the device's language, or 204 when there is none. */
    private void ipm(Exchange exchange) throws IOException {
        JsonObject request = readObject(exchange);
        String language = string(request, "language");
        for (JsonElement element : m_ipm) {
            JsonObject message = element.getAsJsonObject().deepCopy();
            if (string(message, "language").equalsIgnoreCase(language)) {
                message.remove("language");
                reply(exchange, 200, message);
                return;
            }
        }
        reply(exchange, 204, null);
    }

    /** Asks, for each hash it has no determination for, the data of ar20-data.json's reqs. */
    private void postReqs(Exchange exchange) throws IOException {
        JsonObject request = readObject(exchange);
        if (request == null || !request.has("hashes")) {
            reply(exchange, 400, null);
            return;
        }
        JsonArray reqs = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("hashes")) {
            JsonObject hashSet = new JsonObject();
            hashSet.addProperty("sha1", element.getAsString());
            if (known(hashSet) != null) {
                continue;
            }
            for (JsonElement template : m_reqTemplates) {
                JsonObject req = template.getAsJsonObject().deepCopy();
                String reqId = element.getAsString().toLowerCase(Locale.US) + "-" + m_reqs.size();
                req.addProperty("reqId", reqId);
                req.addProperty("sha1", element.getAsString());
                reqs.add(req);
                m_reqs.put(reqId, req);
            }
        }
        reply(exchange, 200, reqs);
    }

    private void putReqs(Exchange exchange) throws IOException {
        JsonObject update = readObject(exchange);
        if (!m_reqs.containsKey(string(update, "reqId"))) {
            reply(exchange, 404, null);
            return;
        }
        reply(exchange, 204, null);
    }

    private void uploadReq(Exchange exchange) throws IOException {
        JsonObject data = readObject(exchange);
        JsonObject req = m_reqs.get(string(data, "reqId"));
        if (req == null) {
            reply(exchange, 404, null);
            return;
        }
        if (!string(req, "sha1").equalsIgnoreCase(string(data, "sha1")) || !isBase64(string(data, "filedata"))) {
            reply(exchange, 400, null);
            return;
        }
        reply(exchange, 204, null);
    }

    private static boolean isBase64(String text) {
        try {
            return text != null && Base64.getDecoder().decode(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void performanceStats(Exchange exchange) throws IOException {
        JsonElement stats = parse(readBody(exchange));
        if (stats == null || !stats.isJsonPrimitive() || stats.getAsString().isEmpty()) {
            reply(exchange, 400, null);
            return;
        }
        reply(exchange, 204, null);
    }
}
