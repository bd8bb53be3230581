package com.obdator.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Shared plumbing of the loopback stand-in servers (StradaServer, Ar20Server): a JDK HTTP server
 * on a free loopback port, request bodies read as JSON, replies written as JSON. Each subclass
 * says at its top which hosted service it stands in for.
 */
abstract class StandinServer {

    static final Gson GSON = new Gson();

    private final HttpServer m_server;

    StandinServer() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    final HttpServer server() {
        return m_server;
    }

    final void startServing() {
        m_server.start();
    }

    public void stop() {
        m_server.stop(0);
    }

    /** The loopback host the server listens on, as a client names it in a URL. */
    public String host() {
        return m_server.getAddress().getAddress().getHostAddress();
    }

    /** http://host:port, the root every path of the stand-in hangs under. */
    public String root() {
        return "http://" + host() + ":" + m_server.getAddress().getPort();
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The request body as a JSON object, or null when it is not one. */
    static JsonObject readObject(HttpExchange exchange) throws IOException {
        JsonElement body = parse(readBody(exchange));
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : null;
    }

    static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
