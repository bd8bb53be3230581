package com.dranenix.lpandroid;

import static com.dranenix.lpandroid.Vault.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.dranenix.CreateAcctHandler;
import com.dranenix.LPAccount;
import com.dranenix.PollServerHandler;
import com.dranenix.standin.LPServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, sign in and the session against the stand-in server, through the library's handlers. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	static void toast(String text) throws Exception {
		until(10, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A new account signs in at once; its username can't be registered again. */
	@Test
	public void registerSignsIn() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		String h = hash(key(PW, 5000, SHA256), PW);
		send("create_account.php", post("username", USER, "hash", h, "iterations", "5000"), new CreateAcctHandler(USER, PW));
		until(10, () -> lp.loggedin && lp.localfileexists(USER));
		assertEquals(USER, lp.getpref("username"));
		assertEquals(0, lp.LPAccounts.size());
		send("create_account.php", post("username", USER, "hash", h, "iterations", "5000"), new CreateAcctHandler(USER, PW));
		toast("That email address is already in use.");
	}

	/** Sign-in takes the server's key iterations, then loads and decrypts the vault. */
	@Test
	public void signInLoadsTheVault() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		String k = key(PW, 10000, SHA256);
		s.addAccount(USER, hash(k, PW), 10000).trialexp = Long.toString(System.currentTimeMillis() / 1000 + 3 * 86400 + 60);
		s.put(USER, newsite("0", "Shop", "https://shop.example.com/", "alice", "s3cret", k));
		lp.login(USER, PW, 0);
		until(10, () -> lp.LPAccounts.size() == 1);
		toast("Days left in your trial: 3");
		assertEquals(10000, lp.get_key_iterations());
		LPAccount a = (LPAccount) lp.LPAccounts.get(0);
		assertEquals("Shop", a.name);
		assertEquals("s3cret", lp.getpasswordfromacct(a));
	}

	/** An account whose key was made the older way signs in after one fallback. */
	@Test
	public void pbkdf2Fallback() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		s.addAccount(USER, hash(key(PW, 5000, "PBKDF2WithHmacSHA1"), PW), 5000).oldpbkdf2 = true;
		lp.login(USER, PW, 0);
		until(10, () -> lp.loggedin);
		assertTrue(lp.g_oldpbkdf2);
	}

	/** A second factor: sign-in asks for its code and goes on with it. */
	@Test
	public void multifactorAsksForTheCode() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		lp.curractivity = Robolectric.buildActivity(Activity.class).setup().get();
		s.addAccount(USER, hash(key(PW, 5000, SHA256), PW), 5000).otp = "424242";
		lp.login(USER, PW, 0);
		until(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("424242");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(10, () -> lp.loggedin);
	}

	/** A trial that has ended signs nobody in. */
	@Test
	public void endedTrialRefusesSignIn() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		s.addAccount(USER, hash(key(PW, 5000, SHA256), PW), 5000).trialexp = "1000000000";
		lp.login(USER, PW, 0);
		toast("Your trial has expired.");
		assertFalse(lp.loggedin);
	}

	/** A vault changed elsewhere is loaded again once the screen is at the front (the poll). */
	@Test
	public void resumePollsTheServer() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		String k = signin(s, 5000);
		s.put(USER, newsite("0", "Shop", "https://shop.example.com/", "alice", "s3cret", k));
		Robolectric.buildActivity(LPwebview.class).setup();
		until(10, () -> lp.LPAccounts.size() == 1);

		// a session the server has ended ends here at the next poll
		s.endSessions(USER);
		lp.onresume();
		until(10, () -> !lp.loggedin);
	}

	/** Signing out ends the session on the server too (each of a few, as the request's thread may lag). */
	@Test
	public void signOutEndsTheServerSession() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		for (int i = 0; i < 3; i++) {
			signin(s, 5000);
			lp.logout(true);
		}
		until(10, () -> !s.signedIn(USER));
	}

	/** A company account's return from the background checks its session: an ended one alerts once. */
	@Test
	public void companyResumeAlertsOnce() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		s.addAccount(USER, hash(key(PW, 5000, SHA256), PW), 5000).cid = "7";
		signin(s, 5000);
		ActivityController<LPwebview> screen = Robolectric.buildActivity(LPwebview.class).setup();
		s.endSessions(USER);
		screen.pause().resume();
		until(10, () -> !lp.loggedin);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		String expired = lp.gs("sessionexpired");
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
			.filter(d -> d instanceof AlertDialog && expired.equals(shadowOf((AlertDialog) d).getMessage().toString())).count());
	}

	/** A later start checks the saved session and opens the vault; an ended one stays signed out. */
	@Test
	public void startChecksTheSavedSession() throws Exception {
		setup();
		LPServer s = serve();
		String k = signin(s, 5000);
		s.put(USER, newsite("0", "Shop", "https://shop.example.com/", "alice", "s3cret", k));
		LP later = setup();
		Robolectric.buildActivity(LPwebview.class).setup();
		until(10, () -> later.LPAccounts.size() == 1);
		assertEquals("s3cret", later.getpasswordfromacct((LPAccount) later.LPAccounts.get(0)));

		s.endSessions(USER);
		LP again = setup();
		Robolectric.buildActivity(LPwebview.class).setup();
		until(10, () -> again.getpref("wxsessid").isEmpty());
		assertFalse(again.loggedin);
	}

	@Test
	public void wrongPassword() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		s.addAccount(USER, hash(key(PW, 5000, SHA256), PW), 5000);
		lp.login(USER, "not the password", 0);
		toast("Invalid password.");
		assertFalse(lp.loggedin);
	}

	/** With the server down sign-in fails, unless the vault file is there: it opens offline. */
	@Test
	public void serverDown() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		String k = key(PW, 5000, SHA256);
		s.addAccount(USER, hash(k, PW), 5000);
		s.put(USER, newsite("0", "Shop", "https://shop.example.com/", "alice", "s3cret", k));
		s.stop();
		lp.login(USER, PW, 0);
		toast("The request failed. Please check your connection and try again.");
		s.restart();
		signin(s, 5000);
		lp.logout(false);
		s.stop();
		lp.login(USER, PW, 0);
		until(10, () -> lp.LPAccounts.size() == 1);
		assertTrue(lp.loggedin);
		assertEquals("", lp.wxsessid);
	}

	/** A session the server ended: the poll logs out. */
	@Test
	public void notLoggedIn() throws Exception {
		LP lp = setup();
		LPServer s = serve();
		signin(s, 5000);
		s.endSessions(USER);
		send("poll_server.php", post("method", "mobile"), new PollServerHandler());
		toast("Your session has expired. Please log in again.");
		assertFalse(lp.loggedin);
	}
}
