package com.dranenix.lpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranenix.LPCommon;
import com.dranenix.LoginHandler;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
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

	/** The library with its files in the app's folder and its server on a closed loopback port. */
	static LP setup() throws Exception {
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
}
