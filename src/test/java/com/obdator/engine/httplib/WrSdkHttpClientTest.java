/*
 * Checks that an interceptor added to WrSdkHttpClient's networkInterceptors() list serves one call
 * only. A local server gives the fixed reply {} each time, and the interceptor wraps each response
 * body in a progress body that counts finished reads. Two identical calls are made; a count of
 * exactly one shows the interceptor was used for the first call and not the second.
 */
package com.obdator.engine.httplib;

import static org.junit.Assert.assertEquals;

import com.obdator.engine.FixedReplyServer;
import com.obdator.engine.httplib.certs.WrSdkCertificateBase;
import com.obdator.engine.httplib.certs.WrSdkCertificateFactory;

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
        FixedReplyServer server = new FixedReplyServer("{}");
        try {
            // Registers the local server's host with the certificate factory, with an empty string
            // array, before the client is built.
            WrSdkCertificateFactory.INSTANCE.addCertificate(new WrSdkCertificateBase(server.host(), new String[0]));
            WrSdkHttpClient client = new WrSdkHttpClient(server.root());

            final AtomicInteger done = new AtomicInteger();
            // Added after the client is built and before the first buildCall, the order the
            // generated APIs use.
            client.networkInterceptors().add(chain -> {
                Response original = chain.proceed(chain.request());
                return original.newBuilder().body(new WkSdkHttpClientProgressResponseBody(original.body(),
                        (bytesRead, contentLength, isDone) -> { if (isDone) done.incrementAndGet(); })).build();
            });
            // Map.class deserialises the {} body into a map, whose value is not checked.
            client.execute(healthCheck(client), Map.class);
            client.execute(healthCheck(client), Map.class);

            // Two calls, one completion: a count of 2 would mean the interceptor stayed on the
            // client.
            assertEquals(1, done.get());
        } finally {
            server.stop();
        }
    }

    private static Call healthCheck(WrSdkHttpClient client) throws WrSdkHttpClientException {
        return client.buildCall("/HealthCheck", "GET", new ArrayList<>(), new ArrayList<>(), null,
                new HashMap<>(), new HashMap<>(), new String[0], null);
    }
}
