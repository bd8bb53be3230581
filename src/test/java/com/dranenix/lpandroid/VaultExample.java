/*
 * Runs the library's whole flow once as a printed walkthrough: it registers through
 * create_account.php, saves a site from a page, renames it and changes its password, then deletes
 * it, listing the vault after each step. System properties can override the user, password, site
 * and login. Each step waits with until, either for the library's own lists or, through taken, for
 * the server's account version to reach accts_version. After that, reload fetches the vault again,
 * so each listing shows what the server holds.
 */
package com.dranenix.lpandroid;

import static com.dranenix.lpandroid.Vault.*;

import com.dranenix.CreateAcctHandler;
import com.dranenix.DeleteHandler;
import com.dranenix.LPAccount;
import com.dranenix.UpdateHandler;
import com.dranenix.standin.LPServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The password-manager library's example, against its stand-in server: registers, signs in, adds
 * a site, lists the vault, changes the site and deletes it, printing each step. Not part of the
 * test run:
 *
 *   mvn -q -B test -Dtest=VaultExample [-Duser=EMAIL -Dpassword=PW -Dsite=URL -Dlogin=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class VaultExample {

	static void say(String line) {
		System.out.println(line);
	}

	static void list(LP lp) {
		say("vault, version " + lp.accts_version + ", " + lp.LPAccounts.size() + " site(s):");
		for (Object o : lp.LPAccounts) {
			LPAccount a = (LPAccount) o;
			say("  " + a.name + "  " + a.url + "  login " + lp.getusernamefromacct(a) + "  password " + lp.getpasswordfromacct(a));
		}
	}

	static void taken(LPServer s, LP lp) throws Exception {
		until(10, () -> s.account(lp.username).version == lp.accts_version);
	}

	@Test
	public void run() throws Exception {
		String user = System.getProperty("user", USER);
		String pw = System.getProperty("password", PW);
		String site = System.getProperty("site", "https://shop.example.com/login");
		String login = System.getProperty("login", "alice");
		LP lp = setup();
		LPServer s = serve();
		say("stand-in server: " + lp.URLPrefix2);

		// The key is derived with the library's own iteration count, and the same count goes to
		// the server along with the hash.
		String k = key(user, pw, lp.get_key_iterations(), SHA256);
		send("create_account.php", post("username", user, "hash", hash(k, pw), "iterations", Integer.toString(lp.get_key_iterations())),
			new CreateAcctHandler(user, pw));
		// Registration either signs in and writes the vault file or shows a toast; on failure the
		// toast text is printed and the run ends.
		until(10, () -> lp.loggedin && lp.localfileexists(user) || ShadowToast.getTextOfLatestToast() != null);
		if (!lp.loggedin) {
			say("registration failed: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		say("registered and signed in as " + lp.username + " (uid " + lp.uid + ")");
		list(lp);

		lp.savepending = true;
		lp.new SaveBridge().save(site, "&f=login&n=user&t=text&v=" + lp.urlencode(login) + "&f=login&n=pass&t=password&v=s3cret");
		until(10, () -> lp.LPAccounts.size() == 1);
		say("added " + site);
		list(lp);

		LPAccount a = (LPAccount) lp.LPAccounts.get(0);
		// b keeps the saved encrypted username and fields but gets a new name and a password
		// encrypted with k, so one show.php request both renames the site and changes its
		// password.
		LPAccount b = newsite(a.aid, "My " + a.name, a.url, login, "n3w-s3cret", k);
		b.username = a.username;
		b.fields = a.fields;
		UpdateHandler update = new UpdateHandler(b); // the change, fields and all, made here first
		send("show.php", sitepost(b), update);
		taken(s, lp);
		reload();
		say("renamed it and changed its password; reloaded from the server:");
		list(lp);

		send("show.php", post("aid", b.aid, "delete", "1"), new DeleteHandler(b.aid));
		taken(s, lp);
		reload();
		say("deleted it; reloaded from the server:");
		list(lp);
		s.stop();
	}
}
