package com.obdator.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.obdator.engine.adapi.AdAPI;
import com.obdator.engine.adapi.IPMHandler;
import com.obdator.engine.adapi.IPMMessage;
import com.obdator.engine.adapi.adauth.AdAuth;
import com.obdator.engine.database.filereq.FileReq;
import com.obdator.engine.utilslib.HashUtils;
import com.obdator.generated.ar20.models.AR20MobileDefinition;
import com.obdator.standin.Ar20Server;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * AR20 device, messaging, request and scan calls through AdapiHelper, AdAPI and ScanExecutor
 * against the AR20 stand-in. Their token comes only from the SkyNet auth service, a licence server
 * that refuses (its host is fixed and unpinned), so without a token the SDK sends nothing, as its
 * code does. The other tests begin behind the licence check: they place the token a granted
 * licence leaves with the setter the auth service's reply uses; the licence stays refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Ar20CloudTest {

    private Context m_context;
    private Ar20Server m_ar20;
    private AdapiHelper m_helper;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        m_ar20 = Ar20Server.start();
        m_helper = new AdapiHelper();
        m_helper.setupAdapi(m_context, "ABCD-EFGH-IJKL-MNOP");
        EmbeddingApp.useAr20(m_ar20);
    }

    @After
    public void tearDown() {
        AdAuth.getInstance().setToken(null);
        m_ar20.stop();
    }

    private static void placeToken() {
        AdAuth.getInstance().setToken("token-of-a-granted-licence");
    }

    @Test
    public void withoutATokenNothingIsSent() throws Exception {
        assertNull(AdAuth.getInstance().getToken());
        m_helper.updateToken("push-123");
        assertNull(m_ar20.pushToken(AdAuth.getInstance().getMid1()));
        assertTrue(m_helper.getMobileDefinitions(Collections.singletonList(1001)).isEmpty());
        File apk = new File(m_context.getCacheDir(), "sample.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        List<AdapiHelper.ReqInfo> reqs = m_helper.getReqsToProcess(
                Collections.singletonList(new FileReq(apk.getPath(), HashUtils.hashFile2SHA1(apk.getPath()))));
        assertTrue(reqs == null || reqs.isEmpty());
    }

    @Test
    public void pushTokenReachesTheServer() {
        placeToken();
        m_helper.updateToken("push-123");
        assertEquals("push-123", m_ar20.pushToken(AdAuth.getInstance().getMid1()));
    }

    @Test
    public void mobileDefinitionNamesTheSpyId() {
        placeToken();
        List<AR20MobileDefinition> definitions = m_helper.getMobileDefinitions(Collections.singletonList(1001));
        assertEquals(1, definitions.size());
        assertEquals("Android.Trojan.StandinSample", definitions.get(0).getName());
        assertEquals(DefinitionCategoryEnum.Trojan, DefinitionCategoryEnum.fromValue(definitions.get(0).getCategoryId()));
    }

    /**
     * A file AR20 has no determination for: it asks for its metadata and its classes.dex, takes
     * both uploads, and each request is closed as fulfilled.
     */
    @Test
    public void requestedDataIsUploadedAndClosed() throws Exception {
        placeToken();
        File apk = SampleApk.write(new File(m_context.getCacheDir(), "asked.apk"), "com.example.asked", "asked", false);
        List<AdapiHelper.ReqInfo> reqs = m_helper.getReqsToProcess(
                Collections.singletonList(new FileReq(apk.getPath(), HashUtils.hashFile2SHA1(apk.getPath()))));
        assertEquals(2, reqs.size());
        for (AdapiHelper.ReqInfo info : reqs) {
            m_helper.processReq(info.req, info.filePath, m_context);
            AdAPI.getInstance().putReq(AdAuth.getInstance(), info.req.getReqId(), null, true);
        }
        int uploads = 0;
        for (ShadowLog.LogItem said : ShadowLog.getLogsForTag("AdapiHelper")) {
            // a refused upload is logged with its status code
            assertFalse(said.msg, said.type == Log.ERROR || said.msg.startsWith("CallingMethod"));
            if (said.msg.startsWith("Uploading")) uploads++;
        }
        assertEquals(2, uploads);
    }

    /**
     * A list that ends with a file which cannot be hashed (it is gone) still sends the ones before
     * it, and AR20's requests for them come back.
     */
    @Test
    public void requestsComeBackWhenTheLastFileHasNoHash() throws Exception {
        placeToken();
        File apk = SampleApk.write(new File(m_context.getCacheDir(), "before-gone.apk"), "com.example.beforegone", "beforegone", false);
        File gone = new File(m_context.getCacheDir(), "gone.apk");
        List<AdapiHelper.ReqInfo> reqs = m_helper.getReqsToProcess(Arrays.asList(
                new FileReq(apk.getPath(), HashUtils.hashFile2SHA1(apk.getPath())),
                new FileReq(gone.getPath(), HashUtils.hashFile2SHA1(gone.getPath()))));
        assertEquals(2, reqs.size());
        assertEquals(apk.getPath(), reqs.get(0).filePath);
    }

    @Test
    public void inProductMessageArrives() throws Exception {
        placeToken();
        final CompletableFuture<IPMMessage> arrived = new CompletableFuture<>();
        m_helper.getInProductMessaging("47.6", "-122.3", new IPMHandler.IPMHandlerListener() {
            @Override public void onInProductMessageAvailable(IPMMessage m) { arrived.complete(m); }
            @Override public void onInProductMessageError() { arrived.completeExceptionally(new AssertionError("error")); }
            @Override public void onInProductMessageUpToDate() { arrived.complete(null); }
        });
        IPMMessage message = arrived.get(10, TimeUnit.SECONDS);
        assertEquals("Protection has ended", message.getTitle());
        assertEquals(3, message.getVersion());
    }

    /**
     * An installed app AR20 determines bad is found with the definition MobileDefinition names.
     */
    @Test
    public void scanFindsAnAppAr20DeterminesBad() throws Exception {
        placeToken();
        File apk = SampleApk.install(m_context, "com.example.listedbad", "standin bad sample", false);
        DefinitionMetadata found = new ScanExecutor(ScanExecutor.createScanItem(m_context, apk.getPath(), true, null),
                ScannerCore.ScanTypeEnum.SYNC_ISS).execute(m_context);
        assertEquals("Android.Trojan.StandinSample (Trojan)", found.getName() + " (" + found.getCategory() + ")");
    }
}
