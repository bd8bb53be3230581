package com.obdator.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Shared plumbing of the loopback stand-in servers (StradaServer, Ar20Server): a Jetty HTTP server
 * on a free loopback port, request bodies read as JSON, replies written as JSON. Jetty sends
 * response header names as they are written (the hosted services' REQUEST_DEVICE_INFO stays
 * REQUEST_DEVICE_INFO, which the engine looks up by that exact name); the JDK's HTTP server
 * rewrote them to "Request_device_info". Each subclass says at its top which hosted service it
 * stands in for.
 */
abstract class StandinServer {

    static final Gson GSON = new Gson();

    /** Answers one request: reads it from the exchange and replies through reply(). */
    interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    /** One request and its response. */
    static final class Exchange {
        private final HttpServletRequest m_request;
        private final HttpServletResponse m_response;

        Exchange(HttpServletRequest request, HttpServletResponse response) {
            m_request = request;
            m_response = response;
        }

        String getRequestMethod() {
            return m_request.getMethod();
        }

        /** The path as the client sent it, without the query. */
        String getRequestPath() {
            return m_request.getRequestURI();
        }

        /** A request header, by its name in any case, or null. */
        String getRequestHeader(String name) {
            return m_request.getHeader(name);
        }

        /** Sets a response header; call it before reply(). */
        void setResponseHeader(String name, String value) {
            m_response.setHeader(name, value);
        }
    }

    private final Server m_server = new Server();
    private final ServerConnector m_connector = new ServerConnector(m_server);
    /** Path prefix to its handler; the longest prefix that matches a request answers it. */
    private final Map<String, Handler> m_contexts = new ConcurrentHashMap<String, Handler>();

    StandinServer() throws IOException {
        m_connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        m_connector.setPort(0);
        m_server.addConnector(m_connector);
        m_server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                base.setHandled(true);
                String context = null;
                for (String prefix : m_contexts.keySet()) {
                    if (target.startsWith(prefix) && (context == null || prefix.length() > context.length())) {
                        context = prefix;
                    }
                }
                Exchange exchange = new Exchange(request, response);
                if (context == null) {
                    reply(exchange, 404, null);
                } else {
                    m_contexts.get(context).handle(exchange);
                }
            }
        });
    }

    /** Has handler answer the requests whose path starts with prefix. */
    final void createContext(String prefix, Handler handler) {
        m_contexts.put(prefix, handler);
    }

    final void startServing() throws IOException {
        try {
            m_server.start();
        } catch (Exception e) {
            throw new IOException("Stand-in server did not start", e);
        }
    }

    public void stop() {
        try {
            m_server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The loopback host the server listens on, as a client names it in a URL. */
    public String host() {
        return m_connector.getHost();
    }

    /** http://host:port, the root every path of the stand-in hangs under. */
    public String root() {
        return "http://" + host() + ":" + m_connector.getLocalPort();
    }

    static String readBody(Exchange exchange) throws IOException {
        return new String(exchange.m_request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The request body as a JSON object, or null when it is not one. */
    static JsonObject readObject(Exchange exchange) throws IOException {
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

    static void reply(Exchange exchange, int code, Object body) throws IOException {
        exchange.m_response.setStatus(code);
        if (body == null) {
            return;
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.m_response.setHeader("Content-Type", "application/json; charset=utf-8");
        exchange.m_response.setContentLength(bytes.length);
        OutputStream out = exchange.m_response.getOutputStream();
        out.write(bytes);
        out.close();
    }

    /** A query parameter, decoded, or null. */
    static String query(Exchange exchange, String name) {
        return exchange.m_request.getParameter(name);
    }
}
