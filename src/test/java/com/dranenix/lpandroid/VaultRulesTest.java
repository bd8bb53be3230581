/*
 * Checks, with no server, how the library reads a vault file. Each test resets with setup, builds
 * an accounts-data string with Vault's chunk, items and site helpers, and opens it through open,
 * which restores the key and starts the offline login. Data is encrypted with KEY, or for the
 * shared folder with SHAREKEY, which the file carries RSA-encrypted to the user's key pair. The
 * asserts then check the loaded lists, decryption, site matching, or, for an ended trial, that
 * nothing loaded and the file is gone.
 */
package com.dranenix.lpandroid;

import static com.dranenix.lpandroid.Vault.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranenix.Base64;
import com.dranenix.LPAccount;
import com.dranenix.LPFormFill;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local rules the screen rests on: the accounts data, decryption and site matching. */
@RunWith(RobolectricTestRunner.class)
public class VaultRulesTest {
	static final String SHAREKEY = "abcdefghijklmnopqrstuvwxyz012345";

	/**
	 * One site, aid 12, whose name, username and password are encrypted with KEY, with no shared
	 * folder; the attachment in accountsDataRoundTrip names 12 as its parent.
	 */
	String shop() throws Exception {
		return site("12", enc("Shop", KEY), "https://www.shop.example.com/login.html", enc("alice", KEY), enc("s3cret", KEY), "");
	}

	/** Data read from a file and written back is the same, shared folder and all. */
	@Test
	public void accountsDataRoundTrip() throws Exception {
		LP lp = setup();
		// The private key, encrypted with KEY and Base64-encoded, goes into privatekeyenc.
		// SHAREKEY is encrypted to the public key with OAEP and hex-encoded, so the folder key
		// comes out only by way of the decrypted private key.
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		lp.privatekeyenc = Base64.encode(enc(new String(rsa.getPrivate().getEncoded(), "ISO-8859-1"), KEY));
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		c.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
		String sharekeyenc = lp.bin2hex(new String(c.doFinal(SHAREKEY.getBytes("ISO-8859-1")), "ISO-8859-1"));
		// The rewrite must give back this exact string, so the chunk order matters. The Bank site
		// names folder 77, the id in the SHAR chunk, so its name and credentials decrypt with
		// SHAREKEY.
		String data = chunk("LPAV", "7")
			+ chunk("PRMX", "1900000000")
			+ chunk("TRLX", "4102444800")
			+ chunk("PRPT", "00000100000")
			+ chunk("SHAR", items("77", sharekeyenc, enc("Team", SHAREKEY), "0"))
			+ site("13", enc("Bank", SHAREKEY), "https://bank.example.org/", enc("al", SHAREKEY), enc("vault", SHAREKEY), "77")
			+ shop()
			+ chunk("APPA", items("5", "org.example.mail", enc("Mail", KEY), enc("", KEY), "", "1", "", "pin", "password", enc("1234", KEY)))
			+ chunk("FFIL", items("9", enc("Home", KEY), "0", "1", "3", "email", enc("alice@example.com", KEY)))
			+ chunk("ATTA", items("12-1", "12", "text/plain"))
			+ chunk("SHAP", "p1") + chunk("EMSE", "e1") + chunk("EMSR", "e2");
		// The FFIL chunk comes late in the data, so the wait watches for its profile.
		open(data, KEY, () -> lp.LPFormFills.size() == 1);

		assertEquals(7, lp.accts_version);
		assertTrue(lp.improve);
		LPAccount bank = named("Bank");
		assertEquals("Team", bank.group);
		assertEquals("vault", lp.getpasswordfromacct(bank));
		assertEquals("al", lp.getusernamefromacct(bank));
		assertEquals("Home", ((LPFormFill) lp.LPFormFills.get(0)).profilename);

		// The background rewrite runs the callback when it has finished; the latch lets the test
		// wait for it, and the file must then equal data exactly.
		CountDownLatch written = new CountDownLatch(1);
		lp.rewritelocalfile_background(written::countDown);
		assertTrue(written.await(5, TimeUnit.SECONDS));
		assertEquals(data, lp.readlocalfile(USER));
	}

	/** A key that is not the user's decrypts nothing, so there is nothing to fill. */
	@Test
	public void wrongKeyDecryptsNothing() throws Exception {
		LP lp = setup();
		// The wrong key has the same 32-byte length as KEY. Name, password and fill script all
		// come back empty instead of raising an error.
		open(chunk("LPAV", "1") + shop(), "another key of 32 bytes, not his", () -> lp.LPAccounts.size() == 1);
		LPAccount a = (LPAccount) lp.LPAccounts.get(0);
		assertEquals("", a.name);
		assertEquals("", lp.getpasswordfromacct(a));
		assertEquals("", lp.getFillAccountJS(a));
	}

	/** Sites match by domain: another domain finds none, a subdomain finds the site. */
	@Test
	public void noMatchingSite() throws Exception {
		LP lp = setup();
		open(chunk("LPAV", "1") + shop(), KEY, () -> lp.LPAccounts.size() == 1);
		assertEquals(0, lp.getMatchingSites(lp.LPAccounts, lp.gettld_url("https://www.example.org/login"), null, true).size());
		assertEquals(1, lp.getMatchingSites(lp.LPAccounts, lp.gettld_url("https://login.shop.example.com/"), null, true).size());
	}

	/** Accounts data of an ended trial is not opened, and its cached copy goes. */
	@Test
	public void endedTrialDoesNotOpen() throws Exception {
		LP lp = setup();
		// The library treats this TRLX value as an ended trial. The wait ends once it has deleted
		// the vault file, and afterwards nothing is loaded and nobody is signed in.
		open(chunk("LPAV", "1") + chunk("TRLX", "1000000000") + shop(), KEY, () -> !lp.localfileexists(USER));
		assertFalse(lp.localfileexists(USER));
		assertFalse(lp.loggedin);
		assertEquals(0, lp.LPAccounts.size());
	}
}
