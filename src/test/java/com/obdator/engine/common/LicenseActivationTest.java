package com.obdator.engine.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obdator.engine.FixedReplyServer;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException.FailureType;
import com.obdator.standin.StradaServer;

import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SDK activation against the Strada stand-in, a licence server that never grants: each path ends
 * in the engine's own refusal and leaves the licence unactivated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseActivationTest {

    private Context m_context;
    private StradaServer m_strada;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        m_strada = StradaServer.start();
        // The partner id is set statically, so a value left by another test would otherwise carry
        // over.
        EngineLicenseManager.setPartnerId(null);
        // The CloudComm singleton outlives each test, so its licence is reset here before its
        // server is changed.
        CloudComm.Instance(m_context).getLicenseObject().resetAndSaveLicenseInfo();
        CloudComm.Instance(m_context).setLicenseServer(m_strada.url());
    }

    @After
    public void tearDown() {
        m_strada.stop();
    }

    /** The engine wraps the refusal and keeps the failure type of the status the server sent. */
    private static void assertRefused(WRLicenseManagerException e, FailureType sent) {
        // Both the thrown exception and its cause must carry the type, so the wrapper keeps the
        // server's failure type.
        assertEquals(sent, e.getFailureType());
        assertEquals(sent, ((WRLicenseManagerException) e.getCause()).getFailureType());
    }

    @Test
    public void initLicenseIsRefusedAndLeavesTheLicenseUnactivated() {
        try {
            EngineLicenseManager.initLicense(m_context, "ABCD-EFGH-IJKL-MNOP");
            fail();
        } catch (WRLicenseManagerException e) {
            assertRefused(e, FailureType.InvalidKeycode);
        }
        EngineLicenseManager.LicenseState state = EngineLicenseManager.getLicenseState(m_context);
        // Neither flag is set after the refusal.
        assertFalse(state.isActivated);
        assertFalse(state.isValid);
    }

    @Test
    public void initLicenseWithOptionsAndPartnerIdStoresNeither() {
        try {
            EngineLicenseManager.initLicense(m_context, "STANDIN-EXPIRED-00001",
                    EnumSet.of(InitOptionsEnum.OPTION_SECUREWEB), "partner-7");
            fail();
        } catch (WRLicenseManagerException e) {
            assertRefused(e, FailureType.WKeycodeExpired);
        }
        // Option, partner id and keycode all stay unset: a refused call stores none of what it was
        // given.
        assertFalse(LmBase.isInitOptionSet(m_context, InitOptionsEnum.OPTION_SECUREWEB));
        assertNull(EngineLicenseManager.getPartnerId());
        assertNull(EngineLicenseManager.getKeycode(m_context));
    }

    @Test
    public void checkLicenseWithCredentialsIsRefusedForAnUnknownAccount() {
        try {
            new LmBaseConsumer(m_context).checkLicense("ABCD-EFGH-IJKL-MNOP", "nobody@example.com", "pw");
            fail();
        } catch (WRLicenseManagerException e) {
            assertRefused(e, FailureType.WNoAccountExists);
        }
        // A fresh consumer reads the saved state, which holds no keycode.
        assertNull(new LmBaseConsumer(m_context).getKeycode());
    }

    @Test
    public void shortKeycodeIsRefusedBeforeAnyCall() {
        try {
            // Five characters; the test checks only the failure type and no wrapped cause.
            EngineLicenseManager.initLicense(m_context, "SHORT");
            fail();
        } catch (WRLicenseManagerException e) {
            assertEquals(FailureType.InvalidParameters, e.getFailureType());
        }
    }

    @Test
    public void aReplyThatIsNotJsonIsAnUnexpectedError() throws Exception {
        // Answers with this fixed HTML body instead of JSON.
        FixedReplyServer bad = new FixedReplyServer("<html>maintenance</html>");
        try {
            // The singleton's server is changed inside try, so finally stops the fixed server even
            // when a call fails; setUp resets the server for the next test.
            CloudComm.Instance(m_context).setLicenseServer(bad.root());
            EngineLicenseManager.initLicense(m_context, "ABCD-EFGH-IJKL-MNOP");
            fail();
        } catch (WRLicenseManagerException e) {
            assertEquals(FailureType.UnexpectedError, e.getFailureType());
            // The parse failure is kept as the cause, which is checked by class name.
            assertTrue(e.getCause().getClass().getName().endsWith("StradaUnexpectedException"));
        } finally {
            bad.stop();
        }
    }
}
