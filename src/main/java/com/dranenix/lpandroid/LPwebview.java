/*
 * Runs a browser activity around a WebView: it turns incoming intents into page loads and fills
 * stored account credentials into pages and HTTP auth prompts. onCreate requests window features,
 * creates the single WebView through add_tab, and then passes the launching intent to
 * handle_intent. Later intents arrive through onNewIntent. Each WebView gets its own
 * MyWebViewClient, which tracks page security and answers HTTP auth requests, and its own
 * MyWebChromeClient, which updates the title, progress and icons and is kept in chromeClients so
 * the view client can find it. A pending HTTP auth request is held in basicauth_handler until a
 * context-menu choice, a menu close or a later request answers it.
 */
package com.dranenix.lpandroid;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranenix.LPAccount;
import com.dranenix.LPCommon;
import com.dranenix.LPFormFill;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LPwebview extends Activity {
	
	/**
	 * Set to the activity in onCreate and reset to null in onDestroy.
	 */
	static LPwebview instance;
	
	/**
	 * Account id taken from the intent extra "aid". It is cleared after the next page finishes, or
	 * as soon as it answers an HTTP auth request.
	 */
	String aid;
	
	/**
	 * Tab bookkeeping keyed by string tags made from currtag. Because do_tabs returns false,
	 * add_tab creates at most one view, tagged "1", and get_current_webview relies on that tag.
	 */
	Vector<String> tab_order = new Vector<String>();
	Hashtable<String, String> tab_titles = new Hashtable<String, String>();
	Hashtable<String, WebView> webviews = new Hashtable<String, WebView>();
	int currtag = 1;
	
	/**
	 * One instance per WebView. The secure flag is set when a page starts over https and drops to
	 * false if any later resource is not https.
	 */
	final class MyWebViewClient extends WebViewClient {
		boolean secure;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				int end = url.indexOf(':');
				if (end != -1) {
					String scheme = url.substring(0, end);
					if (!scheme.equals("http") &&
							!scheme.equals("https") &&
							!scheme.equals("about") &&
							!scheme.equals("inline") &&
							!scheme.equals("javascript") &&
							!scheme.equals(""))
					{
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							LP.instance.get_curr_activity().startActivity(intent);
							return true;
						} catch (ActivityNotFoundException ex) {
						}
					}
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);	

			// Resets the title and left icon for the new page. This depends on add_tab having
			// registered this view in chromeClients; otherwise get returns null.
			MyWebChromeClient client = chromeClients.get(view);
			client.setTitle(url, "");
			LPwebview.this.setFeatureDrawable(Window.FEATURE_RIGHT_ICON, null);
			// The flag is reset on every page start, so a page only inherits insecurity from its
			// own resources.
			secure = URLUtil.isHttpsUrl(url);
			
			client.setIcon(favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// The full lock needs a certificate and no insecure resource since the page started;
			// otherwise the partial lock is shown. Plain http pages get no lock icon.
			if (URLUtil.isHttpsUrl(url)) {
				int id;
				if ((view.getCertificate() != null) && secure) {
					id = android.R.drawable.ic_secure;
				}
				else {
					id = android.R.drawable.ic_partial_secure;
				}
				LPwebview.this.setFeatureDrawableResource(Window.FEATURE_RIGHT_ICON, id);
			}
			LP.instance.on_page_finished(view, url, aid);
			// Clearing aid after the page-finished call makes an account id apply to one page load
			// only.
			aid = null;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// Intercept and handle youtube links
			if (url == null) {
				url = "";
			}
			boolean handled = false;
			if (url.startsWith("http://m.youtube.com/watch") || 
			    url.startsWith("http://m.youtube.com/v/") ||
			    url.startsWith("http://m.youtube.com/e/"))
			{
				url = url.replace("http://m.youtube.com/", "http://www.youtube.com/");
			}
			if (url.startsWith("http://www.youtube.com/watch") || 
			    url.startsWith("http://www.youtube.com/v/") ||
			    url.startsWith("http://www.youtube.com/e/"))
			{
				handled = true;
				// Send this url in a view intent and hope for the best

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(Intent.createChooser(intent, null));
					// Don't let the WebView try to handle it further
				} catch (ActivityNotFoundException ex) {
				}
			}
			
			if (!handled) {
				// Call the super class implementation
				super.onLoadResource(view, url);
				// A single non-https resource on a secure page is enough to turn the icon at page
				// finish into the partial lock.
				if (secure) {
					if (!URLUtil.isHttpsUrl(url)) {
						secure = false;
					}
				}
			}
		}
		
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
		{
			super.doUpdateVisitedHistory(view, url, isReload);
			// Compares the first 6 characters ignoring case, so "ABOUT:blank" is also kept out of
			// the icon database.
			if (url.regionMatches(true, 0, "about:", 0, 6)) {
				return;
			}
			WebIconDatabase.getInstance().retainIconForPageUrl(url);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler sslErrorHandler, final SslError sslError) {
			// The WebView waits until either proceed or cancel is called. Both listeners are
			// handed, with the localized "sslerrorconfirm" text, to a confirm runnable posted on
			// the error handler.
			DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sslErrorHandler.proceed();
				}
			};
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	sslErrorHandler.cancel();
		        }
		    };
		    
		    sslErrorHandler.post(new LPandroid.confirm(LPCommon.instance.gs("sslerrorconfirm"), proceedListener, cancelListener));
		}

		@Override
		public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
			DialogInterface.OnClickListener resendListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	// Sending the message lets the WebView resend the form. A NullPointerException
		        	// from sending is swallowed so the dialog callback does not throw.
		        	try {
			       		resend.sendToTarget();
	        		} catch (java.lang.NullPointerException e) {
			       			
	        		}
		        }
		    };
		    DialogInterface.OnClickListener dontResendListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	try {
		        		dontResend.sendToTarget();
		        	} catch (java.lang.NullPointerException e) {
		       			
		        	}
		        }
		    };
		    
		    // Posted on this activity's handler field, which is initialized when the activity is
		    // constructed.
		    handler.post(new LPandroid.confirm(LPCommon.instance.gs("postdataconfirm"), resendListener, dontResendListener));
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
		{
			// Only one auth request is kept pending, so an earlier unanswered one is cancelled
			// first. After that, the order is: the account matching aid, then cached credentials,
			// then the context menu.
			if (basicauth_handler != null) {
				basicauth_handler.cancel();
				basicauth_handler = null;
			}

			// Try aid auto-fill
			if (aid != null) {
				String url = LP.instance.gettld_url(host);
				Vector matches = LP.instance.getMatchingSites(LP.instance.LPAccounts, url, aid, false, true);
				int num_matches = matches.size();
				for (int i = 0; i < num_matches; i++) {
					LPAccount lpa = (LPAccount)matches.elementAt(i);
					if (lpa.aid.equals(aid)) {
						String username = LP.instance.getusernamefromacct(lpa);
						String password = LP.instance.getpasswordfromacct(lpa);
						// Caching under "host|realm", for example "example.com|Admin", lets a
						// repeat challenge for the same realm be answered from the cache without
						// another account lookup.
						basicauth_usernames.put(host + "|" + realm, username);
						basicauth_passwords.put(host + "|" + realm, password);
						handler.proceed(username, password);
						aid = null;
						return;
					}
				}
			}

			String username = (String)basicauth_usernames.get(host + "|" + realm);
			if (username != null) {
				String password = (String)basicauth_passwords.get(host + "|" + realm);
				if (password != null) {
					// A cached pair is reused only when the handler allows stored credentials.
					// Otherwise the entry is dropped so the user picks an account again.
					if (handler.useHttpAuthUsernamePassword()) {
						handler.proceed(username, password);
						return;
					}
					else {
						basicauth_usernames.remove(host + "|" + realm);
						basicauth_passwords.remove(host + "|" + realm);
					}
				}
			}

			// Stored for onCreateContextMenu, which lists matches for this host and realm, and for
			// onContextItemSelected or onContextMenuClosed, which answer the handler.
			basicauth_handler = handler;
			basicauth_host = host;
			basicauth_realm = realm;
			
			try {
				// If the window cannot show the menu, the handler stays pending until the next
				// auth request cancels it.
				openContextMenu(view);
			} catch (WindowManager.BadTokenException e) {
			}
		}
		

	}
	
	final class MyWebChromeClient extends WebChromeClient {
		MyWebChromeClient() {
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// WebChromeClient reports progress from 0 to 100, while the window progress bar uses 0
			// to 10000. For example, 50 becomes 5000.
			LPwebview.this.setProgress(newProgress*100);
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			String url = view.getUrl();
			// With no URL there is nothing to build a title from, so the current title is kept.
			if (url == null) {
				return;
			}

			setTitle(url, title);			
		}
		
		void setTitle(String url, String title)
		{
			String newtitle = "";
			if (URLUtil.isHttpsUrl(url)) {
				newtitle += "https://";
			}

			newtitle += LP.instance.gethost_url(url);
			if ((title != null) && !title.equals("")) {
				newtitle += ": " + title;
			}
			LPwebview.this.setTitle(newtitle);

			// Walks from this client back to its WebView and then to that view's tag, to store the
			// title in tab_titles. Any exception is swallowed so a title update never breaks the
			// callback.
			try {
				Enumeration<WebView> e = chromeClients.keys();
				while (e.hasMoreElements()) {
					WebView wv = e.nextElement();
					if (chromeClients.get(wv) == this) {
						Enumeration<String> e2 = webviews.keys();
						while (e2.hasMoreElements()) {
							String tag = e2.nextElement();
							if (webviews.get(tag) == wv) {
								tab_titles.put(tag, newtitle);
								for (int i = 0; i < tab_order.size(); i++) {
									if (tab_order.elementAt(i).equals(tag)) {
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
			} catch (Throwable ex) {

			}
		}
		
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
			
			setIcon(icon);
		}
		
		void setIcon(Bitmap bitmap)
		{
			// A null bitmap, which onPageStarted can pass for a page without a favicon, falls back
			// to the "lpicon" drawable.
			if (bitmap != null) {
				LPwebview.this.setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(bitmap));
			}
			else {
				LPwebview.this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, LP.instance.drawable("lpicon"));
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			// Only this exact URL and message pair is confirmed silently. Returning false for
			// every other alert leaves it to the WebView's default handling.
			if (url.equals("http://www.google.com/") && message.equals("TypeError: Result of expression 'S.b.a' [null] is not an object.")) {
				// Ignore this error.
				result.confirm();
				return true;
			}
			return false;
		}
	}

	Hashtable<WebView,MyWebChromeClient> chromeClients = new Hashtable<WebView,MyWebChromeClient>();
	
	String basicauth_host;
	String basicauth_realm;
	HttpAuthHandler basicauth_handler = null;
	
	/**
	 * Raw tables keyed "host|realm", so values are cast to String when read.
	 */
	Hashtable basicauth_usernames = new Hashtable();
	Hashtable basicauth_passwords = new Hashtable();

	@Override
	protected void onStart()
	{
		super.onStart();
		LP.instance.on_start(this);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		LP.instance.on_stop(this);
	}
	
	/**
	 * Always false, so add_tab stops at one view and the menu never offers a new tab.
	 */
	public boolean do_tabs()
	{
		return false;
	}
	
	public void add_tab()
	{
		// With tabs off, this returns once a view exists. That lets onCreate and handle_intent
		// both call it and still end up with a single view.
		if (!do_tabs()) {
			if (webviews.size() >= 1) {
				return;
			}
		}
		if (webviews.size() == 0) {
			// The first view created triggers the cookie call.
			LP.instance.clear_cookies_if();
		}
		
		WebView view = new WebView(this);
		LP.instance.on_webview_created(view);
		registerForContextMenu(view);
		
		WebSettings webSettings = view.getSettings();
		if (!LP.instance.IS_AOL &&
				!(LPCommon.instance.getpref("usemobileuseragent").equals("1")))
		{
			// A desktop user-agent string is used unless the build flag is set or the
			// "usemobileuseragent" preference is "1".
			webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_3; en-us) AppleWebKit/533.16 (KHTML, like Gecko) Version/5.0 Safari/533.16");
		}
		
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);

		// These setters are looked up by reflection because they may be absent on older platform
		// versions. Any failure leaves the view with its defaults.
		try {
			Class.forName("android.webkit.WebSettings").getMethod(
					"setLoadWithOverviewMode", new Class[] {
						Boolean.TYPE
					}).invoke(webSettings, new Object[] {
						Boolean.valueOf(true)
					});
			Class.forName("android.webkit.WebSettings").getMethod(
					"setDomStorageEnabled", new Class[] {
					Boolean.TYPE
					}).invoke(webSettings, new Object[] {
						Boolean.valueOf(true)
					});
		} catch (Throwable throwable) {
			// Method not found
		}

		MyWebChromeClient wcc = new MyWebChromeClient();
		chromeClients.put(view, wcc);
		view.setWebChromeClient(wcc);
		view.setWebViewClient(new MyWebViewClient());
		
		// Post-increment: the first tag is "1" and currtag moves on to 2.
		String tag = Integer.toString(currtag++);
		tab_order.addElement(tag);
		tab_titles.put(tag, LP.instance.gs("newtab"));
		webviews.put(tag, view);

		do_tabs();
		
		// Downloads are not saved by the WebView. The URL goes to a chooser as an ACTION_VIEW
		// intent, and is dropped if no app can take it.
		view.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                    String contentDisposition, String mimetype,
		                                    long contentLength) {
		    	try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(Intent.createChooser(intent, null));
				} catch (ActivityNotFoundException ex) {
				}
		    }
		});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The instance and shared setup are made ready before super.onCreate. All
    	// requestWindowFeature calls must come before setContentView, or the platform throws.
    	instance = this;
    	LP.setup_instance();
        super.onCreate(savedInstanceState);
		LP.instance.fix_urlprefix2();
		LP.instance.login_check();

		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

		Intent intent = getIntent();

		// An intent without a "url" extra gets the home-page preference, or a fixed default
		// address when that is empty. The fallback branch of handle_intent then loads it. Nothing
		// is added when the build flag is set.
		if (intent.getStringExtra("url") == null) {
			if (!LP.instance.IS_AOL) {
				String url = LPCommon.instance.getpref("browserhomepage");
				if (url.equals("")) {
					url = "http://www.google.com/";
				}
				intent.putExtra("url", url);
			}
		}
		
    	if (!do_tabs()) {
    		add_tab();
    		// The view created by add_tab always has tag "1".
    		setContentView(webviews.get("1"));
    	}

		int lpicon = LP.instance.drawable("lpicon");
		// -1 means the drawable was not found, so the default left icon is kept.
		if (lpicon != -1) {
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, lpicon);
		}
		handle_intent(intent);
    }
    
    @Override
	public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	handle_intent(intent);
    }
    
    WebView get_current_webview()
    {
    	// Always returns the view tagged "1", or null before add_tab has run.
    	return webviews.get("1");    		
    }
    
    void handle_intent(Intent intent)
    {
		String action = intent.getAction();
		// Every intent except a search that arrives when a view already exists calls add_tab. With
		// tabs off, that call does nothing once a view exists.
		if (!Intent.ACTION_SEARCH.equals(action) ||
				webviews.size() == 0)
		{
			add_tab();
		}
		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				// A query containing a dot is treated as an address: "example.com" is turned into
				// an http URL by guessUrl. A query like "weather" is URL-encoded into the search
				// URL instead.
				if (query.indexOf(".") != -1) {
					String url = URLUtil.guessUrl(query);
					// javascript: URLs arriving through intents are never loaded.
					if (!is_script_url(url)) {
						get_current_webview().loadUrl(url);
					}
				}
				else {
					try {
						get_current_webview().loadUrl("http://www.google.com/m?source=android-launcher-widget&q=" + URLEncoder.encode(query, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
		else if (Intent.ACTION_VIEW.equals(action)) {
			if (intent.hasExtra("aid")) {
				aid = intent.getStringExtra("aid");
			}
			if (intent.getDataString() != null) {
				String url = URLUtil.guessUrl(intent.getDataString());
				if (!is_script_url(url)) {
					get_current_webview().loadUrl(url);
				}
			}
		}
		else if (Intent.ACTION_WEB_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				try {
					get_current_webview().loadUrl("http://www.google.com/m?source=android-launcher-widget&q=" + URLEncoder.encode(query, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		else if (Intent.ACTION_SEND.equals(action)) {
			String url = intent.getStringExtra(Intent.EXTRA_TEXT);
			if ((url != null) &&
					((url.indexOf("http://") == 0) || (url.indexOf("https://") == 0)))
			{
				get_current_webview().loadUrl(url);
			}
		}
		else {
			// Handles intents with other actions, including the launch intent, through custom
			// extras.
			aid = intent.getStringExtra("aid");
			String mimetype = intent.getStringExtra("mimetype");
			if ((mimetype != null) &&
					(LP.instance.webview_data != null))
			{
				// Builds an img tag from the escaped mimetype extra and the stored base64 data.
				// The data is cleared afterwards so it is shown only once.
				String html = "<img src=\"" +
					LP.instance.escape(mimetype) +
					";base64," +
					LP.instance.webview_data +
					"\" />";
				get_current_webview().loadData(html, "text/html", null);
				LP.instance.webview_data = null;
			}
			else {
				String url = intent.getStringExtra("url");
				if (url != null)  {
					if (!is_script_url(url)) {
						get_current_webview().loadUrl(url);
					}
				}
				else if (LP.instance.IS_AOL) {
					LP.instance.set_skipreprompt(60 * 1000);
			    	// With no URL and the build flag set, the search UI opens prefilled with the
			    	// current page URL.
			    	startSearch(get_current_webview().getUrl(), true, null, false);
				}
			}
		}
    }
    
    private static boolean is_script_url(String url)
    {
    	// Trimming catches " javascript:..." with leading spaces; a null URL counts as not a
    	// script.
    	return url != null && URLUtil.isJavaScriptUrl(url.trim());
    }
    
    @Override
    public void onResume()
    {
    	// Recorded before super.onResume so code that runs during resume sees this activity as
    	// current.
    	LP.instance.curractivity = this;
    	super.onResume();
       	LP.instance.onresume();
    }
    
    @Override
    protected void onDestroy()
    {
       	super.onDestroy();
       	instance = null;
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	LP.instance.onpause();
    }
    
	/**
	 * Holds the matches from the last onPrepareOptionsMenu. Item ids in the autofill group are
	 * indexes into this list.
	 */
	Vector autofill_lpas = null;
	/**
	 * The three group ids keep index-based items apart from the fixed items. An autofill item with
	 * index 2 does not collide with MENU_ITEM_FORWARD because its group is checked first.
	 */
	final int MENU_GROUP_AUTOFILL = 1;
	final int MENU_ITEM_FORWARD = 2;
	final int MENU_ITEM_GO = 3;
	final int MENU_ITEM_REFRESH = 4;
	final int MENU_GROUP_FILLFORMS = 5;
	final int MENU_ITEM_GENERATE_PASSWORD = 6;
	final int MENU_ITEM_GO_TO_LASTPASS = 7;
	final int MENU_GROUP_AUTOFILL_BASICAUTH = 8;
	final int MENU_ITEM_SAVE_ALL_ENTERED_DATA = 9;
	final int MENU_ITEM_SHARE_PAGE = 10;
	final int MENU_ITEM_NEW_TAB = 11;
	final int MENU_ITEM_CLOSE_TAB = 12;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt from scratch each time it is shown, so the matches follow the
		// current URL.
		menu.clear();
		
		int lp_drawable;
		if (LP.instance.IS_MCAFEE) {
			lp_drawable = LP.instance.drawable("autofill");
		}
		else {
			lp_drawable = LP.instance.drawable("lp");
		}
		Vector matches;
		String url = get_current_webview().getUrl();
		if (url != null) {
			matches = LPCommon.instance.getMatchingSites(
				LPCommon.instance.LPAccounts, LP.instance.gettld_url(url), aid, true);
			matches = LPCommon.instance.reorderOnURL(matches, url);
		}
		else {
			matches = new Vector();
		}
		autofill_lpas = matches;
		// With no matching accounts, a disabled item is shown instead of an empty submenu.
		if (autofill_lpas.size() == 0) {
    		MenuItem item = menu.add(LP.instance.gs("autofill"));
    		item.setIcon(lp_drawable);
    		item.setEnabled(false);
		}
		else {
			SubMenu submenu = menu.addSubMenu(LP.instance.gs("autofill"));
			submenu.setIcon(lp_drawable);
    		for (int i = 0; i < autofill_lpas.size(); i++) {
    			LPAccount lpa = (LPAccount)(autofill_lpas.get(i));
    			String title = lpa.name;
    			String userstr = LP.instance.getusernamefromacct(lpa);
    			if (!userstr.equals("")) {
    				title += " (" + userstr + ")";
    			}
    			submenu.add(MENU_GROUP_AUTOFILL, i, 0, title);
    		}
		}

		boolean has_ff = false;

		// Only profiles that pass check_ident_ffid are listed, and each item id stays the
		// profile's index in LPFormFills. For example, if profiles 0 and 2 pass, the ids are 0 and
		// 2.
		if (LPCommon.instance.LPFormFills != null) {
			for (int i = 0; i < LPCommon.instance.LPFormFills.size(); i++) {
				LPFormFill ff = (LPFormFill)(LPCommon.instance.LPFormFills.get(i));

				if (LPCommon.instance.check_ident_ffid(ff.ffid)) {
					has_ff = true;
					break;
				}
			}
		}
		
		if (!has_ff) {
			MenuItem item = menu.add(LP.instance.gs("fillforms"));
			item.setIcon(LP.instance.drawable("formfill"));
    		item.setEnabled(false);
		}
		else {
    		SubMenu submenu = menu.addSubMenu(LP.instance.gs("fillforms"));
    		submenu.setIcon(LP.instance.drawable("formfill"));
    		for (int i = 0; i < LPCommon.instance.LPFormFills.size(); i++) {
    			LPFormFill ff = (LPFormFill)(LPCommon.instance.LPFormFills.get(i));

    			if (LPCommon.instance.check_ident_ffid(ff.ffid)) {
    				submenu.add(MENU_GROUP_FILLFORMS, i, 0, ff.profilename);
    			}
    		}
		}

		MenuItem item = menu.add(Menu.NONE, MENU_ITEM_GO, Menu.NONE, LP.instance.gs("go"));
		item.setIcon(LP.instance.drawable("go"));
	
		if (do_tabs()) {
			item = menu.add(Menu.NONE, MENU_ITEM_NEW_TAB, Menu.NONE, LP.instance.gs("newtab"));
			item.setIcon(android.R.drawable.ic_menu_add);
		}
		// The close-tab item appears only when more than one view exists.
		if (webviews.size() > 1) {
			item = menu.add(Menu.NONE, MENU_ITEM_CLOSE_TAB, Menu.NONE, LP.instance.gs("closetab"));
			item.setIcon(LP.instance.getResources().getDrawable(LP.instance.drawable("ic_menu_close_clear_cancel")));
		}

		item = menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, LP.instance.gs("refresh"));
		item.setIcon(LP.instance.drawable("ic_menu_refresh"));
		item = menu.add(Menu.NONE, MENU_ITEM_FORWARD, Menu.NONE, LP.instance.gs("forward"));
		item.setIcon(LP.instance.drawable("ic_menu_forward"));
		if (!get_current_webview().canGoForward()) {
			item.setEnabled(false);
		}
		if (LP.instance.lastpass_interface_enabled()) {
			item = menu.add(Menu.NONE, MENU_ITEM_SAVE_ALL_ENTERED_DATA, Menu.NONE, LP.instance.gs("saveallentereddata"));
    		item.setIcon(android.R.drawable.ic_menu_add);
    		if (!LP.instance.loggedin) {
    			item.setEnabled(false);
    		}
    	}
		item = menu.add(Menu.NONE, MENU_ITEM_GENERATE_PASSWORD, Menu.NONE, LP.instance.gs("generatepassword"));
		item.setIcon(LP.instance.drawable("lp"));
		item = menu.add(Menu.NONE, MENU_ITEM_GO_TO_LASTPASS, Menu.NONE, LP.instance.gs("gotolastpass"));
		item.setIcon(LP.instance.drawable("lp"));
		item = menu.add(Menu.NONE, MENU_ITEM_SHARE_PAGE, Menu.NONE, LP.instance.gs("sharepage"));
	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getGroupId() == MENU_GROUP_AUTOFILL) {
			int which = item.getItemId();

			// The index is checked against the list saved when the menu was built. The fill script
			// runs as a javascript: URL in the current view.
			if ((which >= 0) &&
					(autofill_lpas != null) && 
					(which < autofill_lpas.size())) {
				final LPAccount lpa = (LPAccount)autofill_lpas.get(which);
				final String js = LPCommon.instance.getFillAccountJS(lpa);

				if (!js.equals("")) {
					Runnable runnable = new Runnable() {
						public void run()
						{
							get_current_webview().loadUrl("javascript:" + js);
						}
					};
					// When the login prompt setting or the account's pwprotect flag is on, the
					// fill waits on LP.instance.security_prompt; otherwise it runs at once.
					if (LPCommon.instance.login_site_prompt || lpa.pwprotect) {
						LP.instance.security_prompt(runnable);
					}
					else {
						runnable.run();
					}
				}
				// Returns true even when the script is empty, so the selection is still consumed.
				return true;
			}
		}
		else if (item.getGroupId() == MENU_GROUP_FILLFORMS) {
			int which = item.getItemId();
			if ((which >= 0) &&
					(which < LP.instance.LPFormFills.size())) {
				final LPFormFill ff = (LPFormFill)(LPCommon.instance.LPFormFills.get(which));
				final String js = LPCommon.instance.getFillFormsJS(ff);
				
				if (!js.equals("")) {
					Runnable runnable = new Runnable() {
						public void run()
						{
							get_current_webview().loadUrl("javascript:" + js);
						}
					};
					if (LPCommon.instance.view_ff_prompt || ff.pwprotect) {
						LP.instance.security_prompt(runnable);
					}
					else {
						runnable.run();
					}
				}
				return true;
			}
		}
		else {
			switch (item.getItemId()) {
			case MENU_ITEM_GO:
				LP.instance.set_skipreprompt(60 * 1000);
		    	startSearch(get_current_webview().getUrl(), true, null, false);
		    	return true;
			case MENU_ITEM_REFRESH:
				get_current_webview().reload();
				return true;
			case MENU_ITEM_NEW_TAB:
				add_tab();
				return true;
			case MENU_ITEM_FORWARD:
				if (get_current_webview().canGoForward()) {
					get_current_webview().goForward();
				}
				return true;
			case MENU_ITEM_GENERATE_PASSWORD:
				show_generate_password();
				return true;
			case MENU_ITEM_GO_TO_LASTPASS:
			    LP.instance.open_vault();
			    return true;
			case MENU_ITEM_SHARE_PAGE:
				try {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, get_current_webview().getUrl());
					startActivity(Intent.createChooser(intent, null));
				} catch (ActivityNotFoundException ex) {
				}
				return true;
			case MENU_ITEM_SAVE_ALL_ENTERED_DATA:
				LP.instance.save_all_entered_data(get_current_webview());
				// Falls through to super after saving, so the default handling also runs.
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() == MENU_GROUP_AUTOFILL_BASICAUTH) {
			int which = item.getItemId();
			if ((which >= 0) &&
					(autofill_basicauth_lpas != null) &&
					(which < autofill_basicauth_lpas.size())) {
				final LPAccount lpa = (LPAccount)(autofill_basicauth_lpas.get(which));
				// The handler is taken and the field cleared before any prompt, so
				// onContextMenuClosed, which runs as the menu closes, cannot cancel it.
				final HttpAuthHandler _handler = basicauth_handler;
				basicauth_handler = null;

				if (_handler != null) {
					Runnable runnable = new Runnable() {
						public void run()
						{
							String username = LP.instance.getusernamefromacct(lpa);
							String password = LP.instance.getpasswordfromacct(lpa);
							// Caching under host|realm lets the next challenge for that realm be
							// answered without the menu.
							basicauth_usernames.put(basicauth_host + "|" + basicauth_realm, username);
							basicauth_passwords.put(basicauth_host + "|" + basicauth_realm, password);
							_handler.proceed(username, password);
						}
					};
					Runnable cancel_runnable = new Runnable() {
						public void run()
						{
							// Used when the security prompt is declined, so the WebView is not
							// left waiting.
							_handler.cancel();
						}
					};
					if (LPCommon.instance.login_site_prompt || lpa.pwprotect) {
						LP.instance.security_prompt(runnable, cancel_runnable, false);
					}
					else {
						runnable.run();
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	void show_generate_password()
	{
		LP.instance.show_generate_password(this, get_current_webview().getUrl());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes back in page history when possible. Otherwise the key reaches super, which
            // ends the activity by default.
            if (get_current_webview().canGoBack()) {
                get_current_webview().goBack();
                return true;
            } else {
            	LP.instance.set_skipreprompt();
            }
        }
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			LP.instance.set_skipreprompt(60 * 1000);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Matches for the pending auth request; context item ids index into this list.
	 */
	Vector autofill_basicauth_lpas = null;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		Vector matches;
		// basicauth_host is set by onReceivedHttpAuthRequest. Until then the menu is built from an
		// empty match list.
		if (basicauth_host != null) {
			matches = LPCommon.instance.getMatchingSites(
				LPCommon.instance.LPAccounts,
				LP.instance.gettld_url(basicauth_host),
				aid, true, true);
			matches = LPCommon.instance.reorderOnURL(matches, basicauth_host, basicauth_realm);
		}
		else {
			matches = new Vector();
		}
		autofill_basicauth_lpas = matches;
		
		// With no matching accounts, a pending request is cancelled and the method returns before
		// adding a header or items.
		if (autofill_basicauth_lpas.size() == 0) {
			if (basicauth_handler != null) {
				basicauth_handler.cancel();
				basicauth_handler = null;
				return;
			}
		}
		menu.setHeaderTitle(LP.instance.gs("autofill"));
		for (int i = 0; i < autofill_basicauth_lpas.size(); i++) {
			LPAccount lpa = (LPAccount)(autofill_basicauth_lpas.get(i));
			String title = lpa.name;
			String userstr = LP.instance.getusernamefromacct(lpa);
			if (!userstr.equals("")) {
				title += " (" + userstr + ")";
			}
			menu.add(MENU_GROUP_AUTOFILL_BASICAUTH, i, 0, title);
		}
	}
	
	@Override
	public void onContextMenuClosed(Menu menu)
	{
		// Closing the menu without choosing answers the pending request with cancel, so the
		// WebView is not left waiting.
		if (basicauth_handler != null) {
			basicauth_handler.cancel();
			basicauth_handler = null;
		}
	}

    /**
     * Created when the activity is constructed and bound to the looper of that thread, where
     * posted confirm dialogs run.
     */
    final Handler handler = new Handler();
}
