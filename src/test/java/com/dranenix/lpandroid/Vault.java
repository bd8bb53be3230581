package com.dranenix.lpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranenix.Base64;
import com.dranenix.LPAccount;
import com.dranenix.LPCommon;
import com.dranenix.LoginHandler;
import com.dranenix.RequestHandler;
import com.dranenix.standin.LPServer;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: makes accounts-data files the way a server would, with the user's key, and opens
 * them as the library's offline login does.
 */
final class Vault {
	static final String USER = "alice@example.com";
	static final String KEY = "0123456789abcdef0123456789abcdef";
	static final String PWDECKEY = "fedcba9876543210fedcba9876543210";
	static final String PW = "battery staple";
	static final String SHA256 = "PBKDF2WithHmacSHA256";

	/**
	 * AES-CBC of plain (bytes as chars) with a fixed IV, so files are the same each run: IV, then
	 * ciphertext.
	 */
	static String enc(String plain, String key) throws Exception {
		byte[] iv = new byte[16];
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES"), new IvParameterSpec(iv));
		return new String(iv, "ISO-8859-1") + new String(c.doFinal(plain.getBytes("ISO-8859-1")), "ISO-8859-1");
	}

	static String items(String... values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values)
			sb.append(LPCommon.instance.serialize_str(v));
		return sb.toString();
	}

	static String chunk(String tag, String data) {
		return tag + LPCommon.instance.serialize_str(data);
	}

	/** A site chunk: aid, name, url, username, password, sharedfolderid ("" = none), fields. */
	static String site(String aid, String encname, String url, String user, String pass, String folder, String... fields) {
		String[] n = { Integer.toString(fields.length / 4) };
		return chunk("ACCT", items(aid, encname, "", LPCommon.instance.bin2hex(url), user, pass, "", "0", "", folder, "0", "0", "0", "1700000000", "0", "0", "", "", "", "0", "0", "0", "", "0")
			+ items(n) + items(fields));
	}

	/**
	 * The library, with no screen of an earlier test, its files in the app's folder and its server
	 * on a closed loopback port.
	 */
	static LP setup() throws Exception {
		LPwebview.instance = null;
		LP.instance = null;
		LP.setup_instance();
		LP.instance.appcontext = RuntimeEnvironment.getApplication();
		ServerSocket s = new ServerSocket(0);
		LP.instance.URLPrefix2 = "http://localhost:" + s.getLocalPort() + "/";
		s.close();
		return LP.instance;
	}

	/** Restores key as the session check does, then opens the vault file offline till done. */
	static void open(String data, String key, BooleanSupplier done) throws Exception {
		LP lp = LP.instance;
		lp.writelocalfile(USER + "_key", enc(key, PWDECKEY));
		if (!lp.read_key_file(lp.bin2hex(PWDECKEY), USER))
			throw new AssertionError("key file");
		lp.writelocalfile(USER, data);
		new LoginHandler(USER, "", 0, null).Failure("");
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** USER's key from pw, as the app derives it (alg PBKDF2WithHmacSHA256 or the older SHA1). */
	static String key(String pw, int iterations, String alg) throws Exception {
		return key(USER, pw, iterations, alg);
	}

	static String key(String user, String pw, int iterations, String alg) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(pw.toCharArray(), user.getBytes("UTF-8"), iterations, 256);
		return new String(SecretKeyFactory.getInstance(alg).generateSecret(spec).getEncoded(), "ISO-8859-1");
	}

	/** What the app sends for the password: it proves the key. */
	static String hash(String key, String pw) {
		return LPCommon.instance.SHA256(LPCommon.instance.bin2hex(key) + pw);
	}

	/** Runs the main looper until done holds; fails after that many seconds. */
	static void until(int seconds, BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stand-in server, the library pointed at it through its "server" preference. */
	static LPServer serve() throws Exception {
		LPServer s = LPServer.start();
		LP.instance.setpref("server", s.url());
		LP.instance.fix_urlprefix2();
		return s;
	}

	/** USER's account on s (made with PW and iterations, if new), signed in; gives the key. */
	static String signin(LPServer s, int iterations) throws Exception {
		String k = key(PW, iterations, SHA256);
		if (s.account(USER) == null)
			s.addAccount(USER, hash(k, PW), iterations);
		LP.instance.login(USER, PW, 0);
		until(10, () -> LP.instance.loggedin && LP.instance.localfileexists(USER) && LP.instance.localfileexists(USER + "_icons"));
		return k;
	}

	static Hashtable post(String... kv) {
		Hashtable h = new Hashtable();
		for (int i = 0; i < kv.length; i += 2)
			h.put(kv[i], kv[i + 1]);
		return h;
	}

	static void send(String endpoint, Hashtable post, RequestHandler h) {
		LP.instance.makerequest(LP.instance.URLPrefix2 + endpoint, post, h);
	}

	/** A site as the app keeps it: name, username and password encrypted with key. */
	static LPAccount newsite(String aid, String name, String url, String user, String pass, String key) throws Exception {
		LPAccount a = new LPAccount();
		a.aid = aid;
		a.name = name;
		a.encname = enc(name, key);
		a.group = "";
		a.encgroup = "";
		a.url = url;
		a.hexurl = LPCommon.instance.bin2hex(url);
		a.username = enc(user, key);
		a.password = enc(pass, key);
		a.extra = "";
		return a;
	}

	/** The request of a site's add or update (show.php), fields and all. */
	static Hashtable sitepost(LPAccount a) {
		return post("aid", a.aid, "url", a.hexurl, "name", Base64.encode(a.encname), "username", Base64.encode(a.username),
			"password", Base64.encode(a.password), "data", LP.instance.data_fields(a.fields));
	}

	/** The loaded site of that name. */
	static LPAccount named(String name) {
		for (Object o : LP.instance.LPAccounts)
			if (name.equals(((LPAccount) o).name))
				return (LPAccount) o;
		throw new AssertionError("no site " + name);
	}

	/** Loads the vault from the server again, as a refresh does (which rewrites the vault file). */
	static void reload() throws Exception {
		String user = LP.instance.username;
		// AcctsHandler publishes new lists: a file written by an earlier change's background
		// rewrite must not end the wait before the server's vault is in.
		Vector before = LP.instance.LPAccounts;
		LP.instance.deletelocalfile(user);
		LP.instance.refreshsites();
		until(10, () -> LP.instance.LPAccounts != before && LP.instance.localfileexists(user));
	}
}
