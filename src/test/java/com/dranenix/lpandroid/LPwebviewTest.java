/*
 * Robolectric tests for the LPwebview activity, each starting from openpage. openpage loads a
 * two-site vault and opens the activity on PAGE. The tests then work the options menu the way a
 * user would. Autofill's generated JavaScript runs in HtmlUnit against a copy of the login page. A
 * generated password is checked against the trigram table. A web search intent without a query
 * must leave the page loaded.
 */
package com.dranenix.lpandroid;

import static com.dranenix.lpandroid.Vault.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LPwebviewTest {
	static final String PAGE = "http://shop.example.com/login.html";

	LPwebview openpage() throws Exception {
		// Builds the vault with two sites, one for other.com and one for the shop login page, with
		// encrypted fields. The final lambda is the condition that both sites have been loaded as
		// accounts.
		LP lp = setup();
		open(chunk("LPAV", "3")
			+ chunk("PRPT", "00000000000")
			+ site("11", enc("Other shop", KEY), "http://other.com/", enc("bob", KEY), enc("nope", KEY), "")
			+ site("12", enc("Shop", KEY), "https://www.shop.example.com/login.html", enc("alice", KEY), enc("s3cret", KEY), "",
				"signin", "user", "text", enc("alice", KEY), "signin", "pass", "password", enc("s3cret", KEY)),
			KEY, () -> lp.LPAccounts.size() == 2);
		// An ACTION_VIEW intent with PAGE makes the activity load that URL on start, which the
		// next assertion confirms through the WebView shadow.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE));
		LPwebview w = Robolectric.buildActivity(LPwebview.class, intent).setup().get();
		assertEquals(PAGE, shadowOf(w.get_current_webview()).getLastLoadedUrl());
		return w;
	}

	/**
	 * Fails with the missing title rather than a NullPointerException, so a renamed menu entry
	 * shows up plainly in the test output.
	 */
	MenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	/** The page's autofill menu offers the vault's site; its script fills the page. */
	@Test
	public void autofillFillsThePage() throws Exception {
		LPwebview w = openpage();
		RoboMenu menu = new RoboMenu(w);
		w.onPrepareOptionsMenu(menu);
		MenuItem autofill = item(menu, "AutoFill");
		assertEquals(1, autofill.getSubMenu().size());
		MenuItem site = autofill.getSubMenu().getItem(0);
		assertEquals("Shop (alice)", site.getTitle().toString());
		w.onOptionsItemSelected(site);
		String js = shadowOf(w.get_current_webview()).getLastLoadedUrl();
		assertTrue(js.startsWith("javascript:"));

		String html;
		try (InputStream in = getClass().getResourceAsStream("login.html")) {
			// The \A delimiter makes Scanner return the whole stream as one token. An empty
			// resource would make next() throw NoSuchElementException.
			html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		try (WebClient browser = new WebClient()) {
			MockWebConnection server = new MockWebConnection();
			// MockWebConnection serves the same login page under PAGE, so the script runs against
			// the real form without any network access.
			server.setResponse(new URL(PAGE), html);
			browser.setWebConnection(server);
			HtmlPage page = browser.getPage(PAGE);
			page.executeJavaScript(js.substring("javascript:".length()));
			assertEquals("alice", ((HtmlInput) page.getElementByName("user")).getValue());
			assertEquals("s3cret", ((HtmlInput) page.getElementByName("pass")).getValue());
			// The field q must stay empty, which shows the script fills only the saved field
			// names.
			assertEquals("", ((HtmlInput) page.getElementByName("q")).getValue());
		}
	}

	/** The generate-password menu item shows a password of the table's letters. */
	@Test
	public void generatePasswordShowsOne() throws Exception {
		LPwebview w = openpage();
		RoboMenu menu = new RoboMenu(w);
		w.onPrepareOptionsMenu(menu);
		w.onOptionsItemSelected(item(menu, "Generate Password"));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String pw = shadowOf(d).getMessage().toString();
		assertTrue(pw, pw.matches("[a-z]{12}"));
		String table;
		try (InputStream in = LP.class.getResourceAsStream("/com/dranenix/gpwdata.txt")) {
			table = new Scanner(in, "US-ASCII").useDelimiter("\\A").next();
		}
		// Every three-letter window must appear in the table at a line start followed by a space.
		// For "abcdefghijkl" that is 10 windows, "abc" through "jkl".
		for (int i = 0; i + 3 <= pw.length(); i++)
			assertTrue(pw, table.contains("\n" + pw.substring(i, i + 3) + " "));
	}

	/** A web search that carries no query leaves the open page where it is. */
	@Test
	public void webSearchWithoutQueryKeepsThePage() throws Exception {
		LPwebview w = openpage();
		// The intent has no query extra, so the last loaded URL must still be PAGE.
		w.onNewIntent(new Intent(Intent.ACTION_WEB_SEARCH));
		assertEquals(PAGE, shadowOf(w.get_current_webview()).getLastLoadedUrl());
	}
}
