package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.obdator.engine.adapi.AdAPI;
import com.obdator.engine.adapi.IPMHandler;
import com.obdator.engine.adapi.IPMMessage;
import com.obdator.engine.adapi.adauth.AdAuth;
import com.obdator.engine.database.filereq.FileReq;
import com.obdator.engine.httplib.WrSdkHttpClient;
import com.obdator.engine.httplib.WrSdkHttpClientCallback;
import com.obdator.engine.httplib.WrSdkHttpClientConfig;
import com.obdator.engine.httplib.WrSdkHttpClientException;
import com.obdator.engine.httplib.certs.WrSdkCertificateBase;
import com.obdator.engine.httplib.certs.WrSdkCertificateFactory;
import com.obdator.engine.utilslib.HashUtils;
import com.obdator.generated.ar20.api.AdPerfstatsApi;
import com.obdator.generated.ar20.api.DeviceApi;
import com.obdator.standin.Ar20Server;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AR20 device, messaging, request and stats calls through AdapiHelper and AdAPI against the AR20
 * stand-in. The SkyNet auth service can't be reached (its host is fixed and unpinned), so the
 * token is the one an embedding app sets with AdAuth.setToken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Ar20CloudTest {

    private static final byte[] DEX = "dex\n035\0classes of the sample, last byte: Z".getBytes(StandardCharsets.UTF_8);

    private Context m_context;
    private Ar20Server m_ar20;
    private AdapiHelper m_helper;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        m_ar20 = Ar20Server.start();
        WrSdkCertificateFactory.INSTANCE.addCertificate(new WrSdkCertificateBase(m_ar20.host(), new String[0]));
        m_helper = new AdapiHelper();
        m_helper.setupAdapi(m_context, "ABCD-EFGH-IJKL-MNOP");
        URL url = new URL(m_ar20.url());
        AdAPI.initInstance(AdAPI.newServiceLocations(url, url, url, url, url), new WrSdkHttpClientConfig());
        AdAuth.getInstance().setToken("token-of-the-embedding-app");
    }

    @After
    public void tearDown() {
        m_ar20.stop();
    }

    @Test
    public void pushTokenIsStoredAndListed() throws Exception {
        String deviceId = AdAuth.getInstance().getMid1();
        m_helper.updateToken("push-123");
        assertEquals("push-123", m_ar20.pushToken(deviceId));
        DeviceApi devices = new DeviceApi(new WrSdkHttpClient(m_ar20.url()));
        assertEquals("push-123", devices.pushTokenPost("api-key", Collections.singletonList(deviceId)).get(0).getToken());
    }

    @Test
    public void withoutATokenNothingIsSent() {
        AdAuth.getInstance().setToken(null);
        m_helper.updateToken("push-123");
        assertNull(m_ar20.pushToken(AdAuth.getInstance().getMid1()));
        assertTrue(m_helper.getMobileDefinitions(Collections.singletonList(1001)).isEmpty());
    }

    private static class Ipm implements IPMHandler.IPMHandlerListener {
        final CountDownLatch done = new CountDownLatch(1);
        IPMMessage message;
        String outcome;

        public void onInProductMessageAvailable(IPMMessage m) { message = m; outcome = "available"; done.countDown(); }
        public void onInProductMessageError() { outcome = "error"; done.countDown(); }
        public void onInProductMessageUpToDate() { outcome = "upToDate"; done.countDown(); }

        String await() throws InterruptedException {
            done.await(10, TimeUnit.SECONDS);
            return outcome;
        }
    }

    @Test
    public void inProductMessageOnceADayUntilDismissed() throws Exception {
        Ipm first = new Ipm();
        m_helper.getInProductMessaging("47.6", "-122.3", first);
        assertEquals("available", first.await());
        assertEquals(3, first.message.getVersion());

        Ipm sameDay = new Ipm();
        m_helper.getInProductMessaging("47.6", "-122.3", sameDay);
        assertEquals("upToDate", sameDay.await());

        m_helper.dismissInProductMessaging(first.message);
        assertTrue(m_helper.hasDismissedInProductMessagingVersion(3));
    }

    private String writeApk() throws Exception {
        File apk = new File(m_context.getCacheDir(), "sample.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(new byte[] {3, 0, 8, 0});
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(DEX);
        zip.close();
        return apk.getPath();
    }

    @Test
    public void requestedDataIsUploadedThenClosed() throws Exception {
        String apk = writeApk();
        List<AdapiHelper.ReqInfo> reqs = m_helper.getReqsToProcess(
                Collections.singletonList(new FileReq(apk, HashUtils.hashFile2SHA1(apk))));
        assertEquals(2, reqs.size());
        List<String> ids = new ArrayList<String>();
        for (AdapiHelper.ReqInfo info : reqs) {
            m_helper.processReq(info.req, info.filePath, m_context);
            ids.add(info.req.getReqId());
        }
        String metadata = new String(m_ar20.uploads(ids.get(0)).get(0), StandardCharsets.UTF_8);
        assertTrue(metadata, metadata.contains("\"filename\":\"classes.dex\",\"size\":" + DEX.length));
        assertTrue(Arrays.equals(DEX, m_ar20.uploads(ids.get(1)).get(0)));

        AdAPI.getInstance().putReq(AdAuth.getInstance(), ids.get(1), null, true);
        AdAPI.getInstance().putReq(AdAuth.getInstance(), ids.get(0), "no certificates", false);
        assertEquals("fulfilled", m_ar20.reqState(ids.get(1)));
        assertEquals("failed: no certificates", m_ar20.reqState(ids.get(0)));
    }

    @Test
    public void closingAnUnknownRequestIs404() {
        try {
            AdAPI.getInstance().putReq(AdAuth.getInstance(), "no-such-req", null, true);
            fail();
        } catch (WrSdkHttpClientException e) {
            assertEquals(404, e.getCode());
        }
    }

    @Test
    public void performanceStatsArriveWithTheRealStatusCode() throws Exception {
        AdAuth auth = AdAuth.getInstance();
        final int[] code = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        new AdPerfstatsApi(new WrSdkHttpClient(m_ar20.url())).addPerformanceStatsAsync(auth.getToken(), auth.getMid1(),
                auth.getMid2(), auth.getMid3(), "scan_ms=120", auth.getSv(), auth.getClientHost(), auth.getOs(),
                new WrSdkHttpClientCallback<Void>() {
                    public void onFailure(WrSdkHttpClientException e, int c, Map<String, List<String>> h) { done.countDown(); }
                    public void onSuccess(Void r, int c, Map<String, List<String>> h) { code[0] = c; done.countDown(); }
                    public void onUploadProgress(long w, long t, boolean d) { }
                    public void onDownloadProgress(long r, long t, boolean d) { }
                });
        done.await(10, TimeUnit.SECONDS);
        assertEquals(204, code[0]);
        assertEquals(Collections.singletonList("scan_ms=120"), m_ar20.perfStats());
    }
}
