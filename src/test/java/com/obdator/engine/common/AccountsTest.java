package com.obdator.engine.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException.FailureType;
import com.obdator.standin.StradaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Account calls of LmBaseConsumer against the Strada stand-in. They go out under the stored
 * keycode, and the only keycode the engine stores without a grant is one the licence server
 * reports disabled: the licence stays not valid throughout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsTest {

    private static final String EMAIL = "ann@example.com";

    private Context m_context;
    private StradaServer m_strada;
    private LmBaseConsumer m_consumer;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        m_strada = StradaServer.start();
        // Clears any partner id another test set through this static setter.
        EngineLicenseManager.setPartnerId(null);
        m_consumer = new LmBaseConsumer(m_context);
        m_consumer.resetAndSaveLicenseInfo();
        m_consumer.setLicenseServer(m_strada.url());
        try {
            // Expected to throw; fail() catches the case where the disabled keycode is accepted.
            m_consumer.checkLicense("STANDIN-DISABLED-0001", null, null);
            fail();
        } catch (WRLicenseManagerException e) {
            assertEquals(FailureType.DisabledKeycode, e.getFailureType());
        }
    }

    @After
    public void tearDown() {
        m_strada.stop();
    }

    @Test
    public void disabledKeycodeIsKeptButNeverValid() {
        // The keycode is stored without hyphens: "STANDIN-DISABLED-0001" becomes
        // "STANDINDISABLED0001".
        assertEquals("STANDINDISABLED0001", m_consumer.getKeycode());
        assertEquals(LmBaseConsumer.LicenseType.Disabled, m_consumer.getOriginalLicenseType());
        assertFalse(CloudComm.Instance(m_context).getLicenseObject().isValid());
    }

    @Test
    public void createVerifyAndChangePassword() throws Exception {
        // Account calls take this hash of email and password, not the password itself.
        String hash = LmBaseConsumer.hash(EMAIL, "secret1");
        // createAccount returns the server's JSON reply, where status 0 means the account was
        // created.
        assertEquals(0, m_consumer.createAccount(EMAIL, hash, "5550100", true, null).getInt("status"));
        assertTrue(m_consumer.verifyAccount(EMAIL, hash, true));
        String newHash = LmBaseConsumer.hash(EMAIL, "secret2");
        assertTrue(m_consumer.changePassword(EMAIL, hash, newHash));
        assertEquals(newHash, m_strada.accountPassword(EMAIL));
        // Shows how hash is built: enckey of email and password, then enckey of that result and
        // the password again.
        assertEquals(LmBaseConsumer.enckey(LmBaseConsumer.enckey(EMAIL, "secret2"), "secret2"), newHash);
        // 64 characters is a SHA-256 digest of 32 bytes written as hex.
        assertEquals(64, LmBaseConsumer.SHA256Hash(newHash).length());
    }

    @Test
    public void orderRenewUrlAndEula() throws Exception {
        assertFalse(m_consumer.orderNotification("GPA.1234-5678", 1, "yearly", 1700000000000L));
        assertEquals("GPA.1234-5678", m_strada.orders().get(0).get("googleOrderNumber").getAsString());
        // The renew URL carries the stored keycode in kc and the language in lang.
        assertTrue(m_consumer.getLicenseRenewUrl(true).endsWith("kc=STANDINDISABLED0001&lang=en"));
        assertEquals(0, m_consumer.EulaAccepted(4).errorCode);
        // The accepted EULA version is recorded against the device's unique id.
        assertEquals(Integer.valueOf(4), m_strada.eulaVersion(m_consumer.getUniqueDeviceId()));
    }

    @Test
    public void checkLicenseWithAnAccountIsStillRefused() throws Exception {
        // The account's password value is the plain string "pw", which the second checkLicense
        // call passes back.
        m_consumer.createAccount(EMAIL, "pw", null, false, null);
        try {
            m_consumer.checkLicense("STANDIN-DISABLED-0001", EMAIL, "wrong");
            fail();
        } catch (WRLicenseManagerException e) {
            // A wrong password is reported ahead of the keycode's state.
            assertEquals(FailureType.WPasswordInvalid, e.getFailureType());
        }
        try {
            m_consumer.checkLicense("STANDIN-DISABLED-0001", EMAIL, "pw");
            fail();
        } catch (WRLicenseManagerException e) {
            // A correct password does not help, because the keycode is still disabled.
            assertEquals(FailureType.DisabledKeycode, e.getFailureType());
        }
    }

    @Test
    public void refusedAccountCalls() throws Exception {
        m_consumer.createAccount(EMAIL, "pw", null, false, null);
        try {
            // A second account for the same email is refused, and this shows up as
            // UnexpectedError.
            m_consumer.createAccount(EMAIL, "pw", null, false, null);
            fail();
        } catch (WRLicenseManagerException e) {
            assertEquals(FailureType.UnexpectedError, e.getFailureType());
        }
        try {
            // A failed verification throws LoginFailed rather than returning false.
            m_consumer.verifyAccount(EMAIL, "wrong", false);
            fail();
        } catch (WRLicenseManagerException e) {
            assertEquals(FailureType.LoginFailed, e.getFailureType());
        }
        // A failed password change returns false instead of throwing.
        assertFalse(m_consumer.changePassword(EMAIL, "wrong", "new"));
        // EULA version 0 is refused with error code 1.
        assertEquals(1, m_consumer.EulaAccepted(0).errorCode);
    }
}
