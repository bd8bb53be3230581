/*
 * Drives vault edits through the library against an LPServer on loopback and checks each result by
 * reloading the vault from that server. Most tests begin with signedin, which resets the library
 * with setup, points it at a new server with serve and signs USER in at 5000 iterations, keeping
 * the raw key in k. Changes go out through send with one of the library's handlers. Then taken
 * waits until the server's account version equals the library's accts_version, and reload waits
 * for a fresh list before the asserts. The offline tests stop the server and watch the USER_retry
 * file instead.
 */
package com.dranenix.lpandroid;

import static com.dranenix.lpandroid.Vault.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dranenix.AppFieldsHandler;
import com.dranenix.Base64;
import com.dranenix.BookmarkletsHandler;
import com.dranenix.DeleteAppHandler;
import com.dranenix.DeleteHandler;
import com.dranenix.DeleteProfileHandler;
import com.dranenix.FieldsHandler;
import com.dranenix.LPAccount;
import com.dranenix.LPAppAccount;
import com.dranenix.LPAttach;
import com.dranenix.LPCustomField;
import com.dranenix.LPField;
import com.dranenix.LPFormFill;
import com.dranenix.RequestHandler;
import com.dranenix.UpdateAppHandler;
import com.dranenix.UpdateHandler;
import com.dranenix.UpdateProfileHandler;
import com.dranenix.standin.LPServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vault changes, the offline queue, icons, attachments and bookmarklets against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VaultChangesTest {
	/**
	 * State shared by a test's steps: lp is the singleton that setup returns, s is the server it
	 * talks to, and k is the user's raw key from signin; signedin sets all three, and
	 * iconsAttachmentsBookmarklets sets them by hand.
	 */
	LP lp;
	LPServer s;
	String k;

	void signedin() throws Exception {
		lp = setup();
		s = serve();
		k = signin(s, 5000);
	}

	/** Waits for the server to have taken the change the library already counted. */
	void taken() throws Exception {
		// Equal versions mean the server has applied as many changes as the library counted.
		// Watching only the library's own lists could pass before the server stored the edit, and
		// the following reload would then see old data.
		until(10, () -> s.account(USER).version == lp.accts_version);
	}

	/**
	 * Builds an input field with an empty form name; callers encrypt secret values with k
	 * themselves, the way the app keeps them.
	 */
	static LPField field(String name, String type, String value) {
		LPField f = new LPField();
		f.formname = "";
		f.name = name;
		f.type = type;
		f.value = value;
		return f;
	}

	/** Sites: saved from a page, renamed, a field changed, a generated one kept, deleted. */
	@Test
	public void siteChanges() throws Exception {
		signedin();
		// The string gives each input's form, name, type and value. Both inputs are in form "in",
		// which is why the replacement password field below is given that form name.
		lp.savepending = true;
		lp.new SaveBridge().save("https://shop.example.com/login", "&f=in&n=user&t=text&v=alice&f=in&n=pass&t=password&v=pw1");
		until(10, () -> lp.LPAccounts.size() == 1);
		LPAccount a = (LPAccount) lp.LPAccounts.get(0);
		// b keeps a's aid, url, encrypted username and password, and fields, and changes only the
		// name, so the show.php update renames the site; newsite's empty username and password are
		// overwritten at once.
		LPAccount b = newsite(a.aid, "My shop", a.url, "", "", k);
		b.username = a.username;
		b.password = a.password;
		b.fields = a.fields;
		send("show.php", sitepost(b), new UpdateHandler(b));
		taken();
		// The new list keeps the first of the saved fields and replaces the password with pw2
		// encrypted under k, so the fields.php request changes only that value.
		Vector fields = new Vector();
		fields.add(b.fields.get(0));
		fields.add(field("pass", "password", enc("pw2", k)));
		((LPField) fields.get(1)).formname = "in";
		send("fields.php", post("aid", b.aid, "data", lp.data_fields(fields)), new FieldsHandler(b.aid, fields));
		taken();
		int before = lp.accts_version;   // SaveGenPWHandler counts the site once the server has it
		// The site is made from the URL alone; the reload below finds it under the name
		// mail.example.org.
		lp.save_generated_password("https://mail.example.org/", "Gen3rated");
		until(10, () -> lp.accts_version > before);

		// After the reload there are two sites, the renamed shop and the generated one. The shop's
		// username still decrypts to alice from the page save, while its password is pw2 from the
		// field change.
		reload();
		assertEquals(2, lp.LPAccounts.size());
		LPAccount shop = named("My shop");
		assertEquals("alice", lp.getusernamefromacct(shop));
		assertEquals("pw2", lp.getpasswordfromacct(shop));
		assertEquals("Gen3rated", lp.getpasswordfromacct(named("mail.example.org")));

		// A delete sends only the aid and delete=1; after the reload only the generated site is
		// left.
		send("show.php", post("aid", shop.aid, "delete", "1"), new DeleteHandler(shop.aid));
		taken();
		reload();
		assertEquals(1, lp.LPAccounts.size());
	}

	/**
	 * Builds an app account for org.example.mail whose name, and a password field pin holding
	 * 1234, are encrypted under k. appChanges passes "0" for the first add and builds the rename
	 * from p.appaid once the list holds the account.
	 */
	LPAppAccount app(String appaid, String name) throws Exception {
		LPAppAccount p = new LPAppAccount();
		p.appaid = appaid;
		p.appname = "org.example.mail";
		p.name = name;
		p.encname = enc(name, k);
		p.fields.add(field("pin", "password", enc("1234", k)));
		return p;
	}

	/**
	 * The body of an add or rename on addapp.php: the encrypted name in Base64 and the fields in
	 * the library's data_fields form.
	 */
	Hashtable apppost(LPAppAccount p) {
		return post("appaid", p.appaid, "appname", p.appname, "name", Base64.encode(p.encname), "data", lp.data_fields(p.fields));
	}

	/** App accounts: added, renamed, a field changed, deleted. */
	@Test
	public void appChanges() throws Exception {
		signedin();
		LPAppAccount p = app("0", "Mail");
		send("addapp.php", apppost(p), new UpdateAppHandler(p));
		until(10, () -> lp.LPAppAccounts.size() == 1);
		LPAppAccount q = app(p.appaid, "Work mail");
		send("addapp.php", apppost(q), new UpdateAppHandler(q));
		taken();
		Vector fields = new Vector();
		fields.add(field("pin", "password", enc("5678", k)));
		send("fields.php", post("appaid", q.appaid, "data", lp.data_fields(fields)), new AppFieldsHandler(q.appaid, fields));
		taken();

		reload();
		LPAppAccount r = (LPAppAccount) lp.LPAppAccounts.get(0);
		assertEquals("Work mail", r.name);
		// The loaded field keeps its value encrypted; lpdec decrypts it and utf8_decode turns the
		// bytes back into text, giving 5678 from the fields.php change.
		assertEquals("5678", lp.utf8_decode(lp.lpdec(((LPField) r.fields.get(0)).value, true)));

		send("addapp.php", post("appaid", r.appaid, "delete", "1"), new DeleteAppHandler(r.appaid));
		taken();
		reload();
		assertEquals(0, lp.LPAppAccounts.size());
	}

	/**
	 * Builds a profile with one custom field. profileChanges passes the same LPCustomField object
	 * to both profiles, so the rename carries the cfid the add received.
	 */
	LPFormFill profile(String ffid, String name, LPCustomField cf) throws Exception {
		LPFormFill f = new LPFormFill();
		f.ffid = ffid;
		f.profilename = name;
		f.encprofilename = enc(name, k);
		f.custom_fields.add(cf);
		return f;
	}

	/**
	 * Serializes only the first custom field: the count "1", then its cfid, text and value, with
	 * the whole string Base64-encoded for formfill.php.
	 */
	Hashtable profilepost(LPFormFill f) {
		LPCustomField cf = (LPCustomField) f.custom_fields.get(0);
		String data = lp.serialize_str("1") + lp.serialize_str(cf.cfid) + lp.serialize_str(cf.text) + lp.serialize_str(cf.value);
		return post("ffid", f.ffid, "profilename", Base64.encode(f.encprofilename), "data", Base64.encode(data));
	}

	/** Form-fill profiles: added (its field gets the server's id), renamed, deleted. */
	@Test
	public void profileChanges() throws Exception {
		signedin();
		LPCustomField cf = new LPCustomField();
		cf.cfid = "0";
		cf.text = "email";
		cf.value = enc("alice@example.com", k);
		LPFormFill f = profile("0", "Home", cf);
		send("formfill.php", profilepost(f), new UpdateProfileHandler(f));
		until(10, () -> lp.LPFormFills.size() == 1);
		// The cfid was "0" before the add; the add's handler has replaced it in place, and the
		// rename reuses it through cf.
		assertNotEquals("0", cf.cfid);
		LPFormFill g = profile(f.ffid, "Work", cf);
		send("formfill.php", profilepost(g), new UpdateProfileHandler(g));
		taken();

		reload();
		LPFormFill h = (LPFormFill) lp.LPFormFills.get(0);
		assertEquals("Work", h.profilename);
		assertEquals(cf.cfid, ((LPCustomField) h.custom_fields.get(0)).cfid);

		send("formfill.php", post("ffid", h.ffid, "delete", "1"), new DeleteProfileHandler(h.ffid));
		taken();
		reload();
		assertEquals(0, lp.LPFormFills.size());
	}

	/** A change made with the server down waits in the retry file and goes once it is back. */
	@Test
	public void offlineChangeIsSentOnceBack() throws Exception {
		signedin();
		s.stop();
		lp.save_generated_password("https://mail.example.org/", "Gen3rated");
		// The retry file holds requests that could not be sent. String.valueOf keeps contains from
		// failing if readlocalfile gives null, so the wait simply goes on.
		until(10, () -> String.valueOf(lp.readlocalfile(USER + "_retry")).contains("save_gen_pw.php"));
		s.restart();
		// The queued save_gen_pw.php is sent by the library's retry once the server answers, and
		// 40 seconds leaves room for that. An empty ReadRetryFile afterwards shows that the entry
		// was removed once it had been sent.
		until(40, () -> lp.LPAccounts.size() == 1);
		assertEquals("Gen3rated", lp.getpasswordfromacct((LPAccount) lp.LPAccounts.get(0)));
		assertEquals(0, RequestHandler.ReadRetryFile().size());
	}

	/** Four app accounts added at once with the server down are all queued. */
	@Test
	public void offlineBurstIsAllQueued() throws Exception {
		signedin();
		s.stop();
		for (int i = 0; i < 4; i++) {
			LPAppAccount p = app("0", "Mail " + i);
			send("addapp.php", apppost(p), new UpdateAppHandler(p));
		}
		// Waiting for exactly four entries checks that no request in the burst replaced another in
		// the file.
		until(10, () -> RequestHandler.ReadRetryFile().size() == 4);
	}

	/** A queued request that had no post data stays in the retry file, as do those queued after it. */
	@Test
	public void offlineRequestWithoutPostDataStaysQueued() throws Exception {
		signedin();
		s.stop();
		// Sites no other test makes: the retry timer outlives the test and may send these later.
		send("show.php?aid=901&delete=1", null, new DeleteHandler("901"));
		// The first request carries its parameters in the URL with null post data. The wait makes
		// sure it is queued before the second request, and both must then still be in the file.
		until(10, () -> String.valueOf(lp.readlocalfile(USER + "_retry")).contains("aid=901&delete=1"));
		send("show.php", post("aid", "902", "delete", "1"), new DeleteHandler("902"));
		until(10, () -> String.valueOf(lp.readlocalfile(USER + "_retry")).contains("aid=902"));
		assertEquals(2, RequestHandler.ReadRetryFile().size());
	}

	/** Site icons (kept for offline use), an attachment, the bookmarklets. */
	@Test
	public void iconsAttachmentsBookmarklets() throws Exception {
		// The account is built by hand so that a site and an icon are on the server before signin
		// downloads the vault; put returns the aid the server gave the site.
		lp = setup();
		s = serve();
		k = key(PW, 5000, SHA256);
		s.addAccount(USER, hash(k, PW), 5000);
		String aid = s.put(USER, newsite("0", "Shop", "https://shop.example.com/", "alice", "s3cret", k));
		s.addIcon("shop.example.com", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		signin(s, 5000);
		assertEquals("\u0089PNG", lp.icons_2.get("shop.example.com"));
		s.stop();
		lp.icons_2.clear();
		lp.process_icons();
		assertEquals("\u0089PNG", lp.icons_2.get("shop.example.com"));
		s.restart();

		// data holds a path to a local temp file. The request carries the content itself,
		// Base64-encoded under attach_ plus the attachment id, and its type under attachmime_.
		LPAttach t = new LPAttach();
		t.id = aid + "-1";
		t.parent = aid;
		t.mimetype = "text/plain";
		File note = File.createTempFile("note", ".txt");
		Files.write(note.toPath(), "a note".getBytes("ISO-8859-1"));
		t.data = note.getPath();
		Vector attaches = new Vector();
		attaches.add(t);
		LPAccount a = (LPAccount) lp.LPAccounts.get(0);
		Hashtable post = sitepost(a);
		post.put("attach_" + t.id, Base64.encode("a note"));
		post.put("attachmime_" + t.id, t.mimetype);
		send("show.php", post, new UpdateHandler(a, attaches, null));
		taken();
		// The local copy is named user_attachid_attach; deleting it and calling check_attach(true)
		// makes the library fetch it from the server again.
		String local = USER + "_" + t.id + "_attach";
		lp.deletelocalfile(local);
		lp.check_attach(true);
		until(10, () -> lp.localfileexists(local));
		assertEquals("a note", lp.readlocalfile(local));

		// The server keeps bmlrand encrypted with k and Base64-encoded. The saved bookmarklet must
		// hold the hex form of the plain value next to the bml.php URL, so the handler has to
		// decrypt it.
		String rand = "0123456789abcdef0123456789abcdef";
		s.account(USER).bmlrand = Base64.encode(enc(rand, k));
		send("bookmarklets.php", post("method", "mobile"), new BookmarkletsHandler());
		until(10, () -> lp.getpref("bookmarklet_login", true).length() > 0);
		String bml = lp.getpref("bookmarklet_login", true);
		assertTrue(bml, bml.contains(lp.URLPrefix2 + "bml.php?") && bml.contains(lp.bin2hex(rand)));
	}
}
