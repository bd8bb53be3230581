package com.obdator.engine.scan;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obdator.engine.adapi.adauth.AdAuth;
import com.obdator.engine.database.filereq.FileReq;
import com.obdator.engine.utilslib.HashUtils;
import com.obdator.standin.Ar20Server;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AR20 device, messaging, request and stats calls through AdapiHelper and AdAPI against the AR20
 * stand-in. Their token comes only from the SkyNet auth service, a licence server that refuses
 * (its host is fixed and unpinned), so the SDK goes on without a token as its code does: nothing
 * reaches the server.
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
        m_ar20.stop();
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
}
