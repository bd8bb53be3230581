package com.obdator.engine;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server that answers every request with 200 and one fixed JSON-typed body: for
 * the replies no stand-in gives (a body that is not JSON, a corrupt file, a bare "{}").
 */
public final class FixedReplyServer {

    private final HttpServer m_server;

    public FixedReplyServer(String body) throws IOException {
        final byte[] bytes = body.getBytes("UTF-8");
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        m_server.start();
    }

    public String host() {
        return m_server.getAddress().getAddress().getHostAddress();
    }

    /** http://host:port */
    public String root() {
        return "http://" + host() + ":" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }
}
