package com.dranenix.lpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.dranenix.LPAccount;
import com.dranenix.LPCommon;
import com.dranenix.LPField;
import com.dranenix.UpdateHandler;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The library on Android: preferences, local files in the app's private folder, dialogs and
 * notices over the current screen, and the glue the LPwebview browser screen calls.
 */
public class LP extends LPCommon {

	static LP instance;

	public boolean IS_AOL = false;
	/** Base64 data LPwebview shows once as an image of the mimetype its intent names. */
	public String webview_data;
	public Activity curractivity;
	Context appcontext;

	AlertDialog dialog;
	long pausedat;
	long skipreprompt_until;
	boolean savepending;

	public static void setup_instance() {
		if (instance == null)
			instance = new LP();
		LPCommon.instance = instance;
		if (instance.appcontext == null && LPwebview.instance != null)
			instance.appcontext = LPwebview.instance.getApplicationContext();
	}

	Context context() {
		if (appcontext != null)
			return appcontext;
		Activity a = get_curr_activity();
		return a != null ? a.getApplicationContext() : null;
	}

	public Activity get_curr_activity() {
		return curractivity != null ? curractivity : LPwebview.instance;
	}

	public Resources getResources() {
		return context().getResources();
	}

	/**
	 * The id of a drawable by name: the app's own, else the platform's; a name neither has shows
	 * the app's icon (the platform's default app icon for an app without one).
	 */
	public int drawable(String name) {
		Context c = context();
		int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
		if (id == 0)
			id = c.getResources().getIdentifier(name, "drawable", "android");
		if (id == 0)
			id = c.getApplicationInfo().icon;
		return id != 0 ? id : android.R.drawable.sym_def_app_icon;
	}

	/** Points the library at the server the "server" preference names (a host, or a URL). */
	public void fix_urlprefix2() {
		String server = getpref("server");
		if (server.length() == 0)
			return;
		String prefix = server.startsWith("http://") || server.startsWith("https://") ? server : "https://" + server;
		URLPrefix2 = prefix.endsWith("/") ? prefix : prefix + "/";
	}

	void runui(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	/** Redraws what shows the vault: LPwebview's menu lists its sites. */
	void refresh_screen() {
		runui(new Runnable() {
			public void run() {
				if (LPwebview.instance != null)
					LPwebview.instance.invalidateOptionsMenu();
			}
		});
	}

	/* ---------------------------------------------------------------- screen life */

	public void on_start(Activity a) {
		curractivity = a;
	}

	public void on_stop(Activity a) {
		if (curractivity == a)
			curractivity = null;
	}

	public void onpause() {
		pausedat = System.currentTimeMillis();
	}

	/**
	 * Back from the background: an account whose policy logs off after some minutes there is
	 * logged off, unless the screen was left on purpose for a moment (set_skipreprompt). One that
	 * asks for it (checkloginonactivate, which LoginHandler sets for company accounts) has its
	 * session checked with the server. Any other signed-in account polls the server, which reloads a
	 * vault changed elsewhere and ends a session the server has ended (PollServerHandler).
	 */
	public void onresume() {
		long now = System.currentTimeMillis();
		if (loggedin && pausedat != 0 && now > skipreprompt_until && getpref("logoffbackgroundpolicy").equals("1")) {
			int mins = parse_int(getpref("logoffbackgroundmins"), -1);
			if (mins >= 0 && now - pausedat > mins * 60 * 1000L) {
				logout(true);
				notify(gs("sessionexpired"));
			}
		}
		pausedat = 0;
		if (loggedin && getpref("checkloginonactivate").equals("1")) {
			Hashtable post = new Hashtable();
			post.put("method", "mobile");
			makerequest(URLPrefix2 + "login_check.php", post, new com.dranenix.LoginCheckHandler());
		}
		else if (loggedin)
			makerequest((URLPollServerPrefix != null ? URLPollServerPrefix : URLPrefix2) + "poll_server.php", null, new com.dranenix.PollServerHandler());
	}

	public void set_skipreprompt() {
		set_skipreprompt(60 * 1000);
	}

	/** The next ms milliseconds ask no master password again (the user only looked away). */
	public void set_skipreprompt(long ms) {
		skipreprompt_until = System.currentTimeMillis() + ms;
	}

	public void clear_cookies_if() {
		if (getpref("clearcookies").equals("1"))
			CookieManager.getInstance().removeAllCookies(null);
	}

	/** Gives pages the bridge save_all_entered_data reports through. */
	public void on_webview_created(WebView view) {
		view.addJavascriptInterface(new SaveBridge(), "lpsaveall");
	}

	/**
	 * A page opened for a site (its aid came with the intent) gets that site's login filled in,
	 * and submitted when the site logs in automatically.
	 */
	public void on_page_finished(final WebView view, String url, String aid) {
		if (aid == null || url == null)
			return;
		Vector matches = getMatchingSites(LPAccounts, gettld_url(url), aid, false);
		if (matches.size() == 0 || !((LPAccount) matches.elementAt(0)).aid.equals(aid))
			return;
		final LPAccount a = (LPAccount) matches.elementAt(0);
		String fill = getFillAccountJS(a);
		if (fill.equals(""))
			return;
		final String js = fill + (a.autologin ? "(function(){var I=document.getElementsByTagName('input');for(var j=0;j<I.length;j++)if(I[j].type=='password'&&I[j].form){I[j].form.submit();break;}})();" : "");
		Runnable run = new Runnable() {
			public void run() {
				view.loadUrl("javascript:" + js);
			}
		};
		if (login_site_prompt || a.pwprotect)
			security_prompt(run);
		else
			run.run();
	}

	/** For HTML attribute values. */
	public String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Whether pages may report what was typed into them (the bridge save_all_entered_data uses). */
	public boolean lastpass_interface_enabled() {
		return !getpref("disableinterface").equals("1");
	}

	public void security_prompt(Runnable ok) {
		security_prompt(ok, null, true);
	}

	/**
	 * Runs ok once the user has typed the master password again; a wrong one or giving up runs
	 * cancel. allowskip lets a recent set_skipreprompt stand for the password.
	 */
	public void security_prompt(final Runnable ok, final Runnable cancel, boolean allowskip) {
		if (allowskip && System.currentTimeMillis() < skipreprompt_until) {
			ok.run();
			return;
		}
		boolean asked = ask(gs("securityprompt"), new Answer() {
			public void answer(String pw) {
				String k = pw == null || username == null ? null : make_key(username, pw, get_key_iterations());
				if (k != null && k.equals(key)) {
					ok.run();
				} else {
					if (pw != null)
						LP.this.notify(gs("loginfailed"));
					if (cancel != null)
						cancel.run();
				}
			}
		});
		if (!asked && cancel != null)
			cancel.run();
	}

	/** The web vault, in the library's browser. */
	public void open_vault() {
		launchurl(URLPrefix2 + "home.php");
	}

	/** Collects every input of the page; the bridge saves them as a new site. */
	public void save_all_entered_data(WebView view) {
		savepending = true;
		view.loadUrl("javascript:(function(){var I=document.getElementsByTagName('input'),d='',E=encodeURIComponent;"
			+ "for(var j=0;j<I.length;j++){var e=I[j],t=(e.type||'text').toLowerCase();if(t=='submit'||t=='button'||t=='hidden')continue;"
			+ "d+='&f='+E(e.form?(e.form.name||''):'')+'&n='+E(e.name||'')+'&t='+E(t)+'&v='+E((t=='checkbox'||t=='radio')?(e.checked?'1':'0'):e.value);}"
			+ "window.lpsaveall.save(document.location.href,d);})();");
	}

	/**
	 * What the page reports through save_all_entered_data. Every page can reach the bridge, so it
	 * takes one report for each time the user asked for one.
	 */
	final class SaveBridge {
		@JavascriptInterface
		public void save(String url, String data) {
			if (!savepending || !loggedin || key == null)
				return;
			savepending = false;
			LPAccount a = new_site(url);
			a.save_all = true;
			String[] kv = split(data, "&");
			LPField f = null;
			for (int i = 0; i < kv.length; i++) {
				String[] p = split(kv[i], "=");
				if (p.length != 2)
					continue;
				String v = urldecode(p[1]);
				if (p[0].equals("f")) {
					f = new LPField();
					f.formname = v;
					a.fields.addElement(f);
				} else if (f != null && p[0].equals("n")) {
					f.name = v;
				} else if (f != null && p[0].equals("t")) {
					f.type = v;
				} else if (f != null && p[0].equals("v")) {
					boolean secret = f.type.equals("text") || f.type.equals("password") || f.type.equals("email");
					f.value = secret && v.length() > 0 ? lpenc(utf8_encode(v), key) : v;
					if (f.type.equals("password") && a.password.length() == 0)
						a.password = f.value;
					else if (!f.type.equals("password") && secret && a.username.length() == 0)
						a.username = f.value;
				}
			}
			Hashtable post = new Hashtable();
			post.put("aid", "0");
			post.put("url", a.hexurl);
			post.put("name", com.dranenix.Base64.encode(a.encname));
			post.put("username", com.dranenix.Base64.encode(a.username));
			post.put("password", com.dranenix.Base64.encode(a.password));
			post.put("save_all", "1");
			post.put("data", data_fields(a.fields));
			makerequest(URLPrefix2 + "show.php", post, new UpdateHandler(a));
		}
	}

	/** A site for url that the server has yet to add (aid 0), named after its host. */
	LPAccount new_site(String url) {
		LPAccount a = new LPAccount();
		a.aid = "0";
		a.url = url;
		a.hexurl = bin2hex(url);
		a.name = gethost_url(url);
		a.encname = lpenc(utf8_encode(a.name), key);
		a.group = "";
		a.encgroup = "";
		a.username = "";
		a.password = "";
		a.extra = "";
		a.last_touch = Long.toString(System.currentTimeMillis() / 1000);
		return a;
	}

	/** The fields as the accounts data holds them, Base64 for the request. */
	String data_fields(Vector fields) {
		return com.dranenix.Base64.encode(fields_data(fields));
	}

	/**
	 * Shows a new pronounceable password of the length the "generatepwlength" preference sets
	 * (12 by default), to copy, or to keep as a new site for url when logged in.
	 */
	public void show_generate_password(final Activity a, final String url) {
		final String pw = generate_password(parse_int(getpref("generatepwlength"), 12));
		close_dialog();
		AlertDialog.Builder b = new AlertDialog.Builder(a)
			.setTitle(gs("generatepassword"))
			.setMessage(pw)
			.setPositiveButton(gs("copy"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText(gs("generatepassword"), pw));
				}
			})
			.setNegativeButton(gs("cancel"), null);
		if (loggedin && key != null && url != null) {
			b.setNeutralButton(gs("save"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					save_generated_password(url, pw);
				}
			});
		}
		dialog = b.show();
	}

	/** Keeps a generated password as a new site of url (SaveGenPWHandler adds it on the reply). */
	void save_generated_password(String url, String pw) {
		LPAccount a = new_site(url);
		a.password = lpenc(utf8_encode(pw), key);
		a.genpw = true;
		Hashtable post = new Hashtable();
		post.put("url", a.hexurl);
		post.put("name", com.dranenix.Base64.encode(a.encname));
		post.put("password", com.dranenix.Base64.encode(a.password));
		makerequest(URLPrefix2 + "save_gen_pw.php", post, new com.dranenix.SaveGenPWHandler(a));
	}

	/* ---------------------------------------------------------------- platform part */

	public void alert(final String msg) {
		runui(new Runnable() {
			public void run() {
				Activity a = get_curr_activity();
				if (a == null || a.isFinishing()) {
					Toast.makeText(context(), msg, Toast.LENGTH_LONG).show();
					return;
				}
				new AlertDialog.Builder(a).setMessage(msg).setPositiveButton(gs("ok"), null).show();
			}
		});
	}

	public void notify(final String msg) {
		runui(new Runnable() {
			public void run() {
				Toast.makeText(context(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** The screen's busy indicator; the text goes to the log. */
	public void showstatus(String msg) {
		log(msg);
		setbusy(true);
	}

	public void hidestatus() {
		setbusy(false);
	}

	void setbusy(final boolean busy) {
		runui(new Runnable() {
			public void run() {
				Activity a = get_curr_activity();
				if (a != null)
					a.setProgressBarIndeterminateVisibility(busy);
			}
		});
	}

	DialogInterface.OnClickListener listener(final Runnable r) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				if (r != null)
					r.run();
			}
		};
	}

	public void confirm(String msg, Runnable yes, Runnable no) {
		runui(new LPandroid.confirm(msg, listener(yes), listener(no)));
	}

	public void close_dialog() {
		runui(new Runnable() {
			public void run() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				dialog = null;
			}
		});
	}

	/** Opens url in the library's browser screen. */
	public void launchurl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context(), LPwebview.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context().startActivity(i);
	}

	/** The server wants a newer app: offer its store page. */
	public void askupgrade() {
		confirm(gs("upgrade"), new Runnable() {
			public void run() {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context().getPackageName()));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context().startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
				}
			}
		}, null);
	}

	public void show_tree(boolean keepstate) {
		refresh_screen();
	}

	public void update_tree(boolean keepstate) {
		refresh_screen();
	}

	public void populate_icons() {
		refresh_screen();
	}

	/** There is no login screen of its own: a logged-out vault shows as menus without sites. */
	public void show_login_if() {
		if (!loggedin)
			refresh_screen();
	}

	public void trial_nag(int daysleft) {
		notify(gs("trialdaysleft") + daysleft);
	}

	public void add_login_message(final String title, final String text, final String url) {
		runui(new Runnable() {
			public void run() {
				Activity a = get_curr_activity();
				if (a == null)
					return;
				AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(utf8_decode(title)).setMessage(utf8_decode(text)).setNegativeButton(gs("ok"), null);
				if (url != null && url.length() > 0)
					b.setPositiveButton(gs("go"), listener(new Runnable() {
						public void run() {
							launchurl(url);
						}
					}));
				b.show();
			}
		});
	}

	public void login_status(boolean ok, String msg) {
		log("login status: " + (ok ? "ok" : "failed") + " " + msg);
		refresh_screen();
	}

	public void login_state_changed() {
		refresh_screen();
	}

	public void login_check_completed() {
		refresh_screen();
	}

	public void sites_loaded(boolean refresh) {
		hidestatus();
		refresh_screen();
	}

	public void refresh_failed() {
		hidestatus();
	}

	/** Kept for the bookmarks a user may add to other browsers. */
	public boolean install_bookmarklets(String login, String autologin, String fillforms) {
		setpref("bookmarklet_login", login, true);
		setpref("bookmarklet_autologin", autologin, true);
		setpref("bookmarklet_fillforms", fillforms, true);
		return true;
	}

	/** No search of the app lists vault items. */
	public void add_sites_to_unified_search() {
	}

	protected boolean ask(final String question, final Answer answer) {
		final Activity a = get_curr_activity();
		if (a == null)
			return false;
		runui(new Runnable() {
			public void run() {
				final EditText input = new EditText(a);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				dialog = new AlertDialog.Builder(a)
					.setMessage(question)
					.setView(input)
					.setPositiveButton(gs("ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							answer.answer(input.getText().toString());
						}
					})
					.setNegativeButton(gs("cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							answer.answer(null);
						}
					})
					.show();
			}
		});
		return true;
	}

	static final String[] supaths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/su/bin/su" };

	/** A su binary, or a build signed with test keys. */
	public boolean is_rooted() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		for (int i = 0; i < supaths.length; i++)
			if (new File(supaths[i]).exists())
				return true;
		return false;
	}

	public void log(String msg) {
		Log.d("LP", msg);
	}

	public void log_exception(Throwable t) {
		Log.w("LP", t);
	}

	SharedPreferences prefs() {
		return context().getSharedPreferences("lp", Context.MODE_PRIVATE);
	}

	public void setpref(String key, String value) {
		if (value == null)
			prefs().edit().remove(key).commit();
		else
			prefs().edit().putString(key, value).commit();
	}

	public void setpref(String key, String value, boolean peruser) {
		setpref(peruser ? username + "_" + key : key, value);
	}

	public String getpref(String key) {
		return prefs().getString(key, "");
	}

	public String getpref(String key, boolean peruser) {
		return getpref(peruser ? username + "_" + key : key);
	}

	protected File localdir() {
		return context().getDir("lp", Context.MODE_PRIVATE);
	}
}
