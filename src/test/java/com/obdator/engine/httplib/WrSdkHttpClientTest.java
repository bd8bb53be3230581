package com.obdator.engine.httplib;

import static org.junit.Assert.assertEquals;

import com.obdator.engine.httplib.certs.WrSdkCertificateBase;
import com.obdator.engine.httplib.certs.WrSdkCertificateFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.Test;

public class WrSdkHttpClientTest {

    /**
     * The generated APIs report download progress through an interceptor added with
     * networkInterceptors() just before buildCall: it must reach that call, and only that call.
     */
    @Test
    public void progressInterceptorServesOnlyTheNextCall() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String host = server.getAddress().getAddress().getHostAddress();
            WrSdkCertificateFactory.INSTANCE.addCertificate(new WrSdkCertificateBase(host, new String[0]));
            WrSdkHttpClient client = new WrSdkHttpClient("http://" + host + ":" + server.getAddress().getPort());

            final AtomicInteger done = new AtomicInteger();
            client.networkInterceptors().add(chain -> {
                Response original = chain.proceed(chain.request());
                return original.newBuilder().body(new WkSdkHttpClientProgressResponseBody(original.body(),
                        (bytesRead, contentLength, isDone) -> { if (isDone) done.incrementAndGet(); })).build();
            });
            client.execute(healthCheck(client), Map.class);
            client.execute(healthCheck(client), Map.class);

            assertEquals(1, done.get());
        } finally {
            server.stop(0);
        }
    }

    private static Call healthCheck(WrSdkHttpClient client) throws WrSdkHttpClientException {
        return client.buildCall("/HealthCheck", "GET", new ArrayList<>(), new ArrayList<>(), null,
                new HashMap<>(), new HashMap<>(), new String[0], null);
    }
}
