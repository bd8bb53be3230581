/*
 * Manages one tab of the secure browser. It owns a WebView that is created when needed, acts as
 * that view's WebViewClient and DownloadListener, and caches the tab's URL, title, favicon and
 * thumbnail so the tab survives after its WebView is destroyed. setFocus drives the lifecycle:
 * gaining focus builds and loads a WebView for an inactive tab, and losing focus captures a
 * thumbnail, disconnects and pauses the view. Page callbacks enforce site restrictions, image
 * suppression, safe search and mixed-content tracking, and forward start and finish events to the
 * host activity only while connected. toJSON and fromJSON carry the state between sessions.
 */
package com.obdator.security.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obdator.engine.secureweb.SecureWebBrowsing;
import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.contentmanagement.RestrictToSitePatterns;
import com.obdator.security.browser.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents and manages a single browser page within the tabbed browsing
 * workspace.
 */
public class BrowserPage extends WebViewClient implements IBrowserPage, DownloadListener {
	/**
	 * m_swa and m_context both hold the host activity after Initialize. m_context serves
	 * resources, preferences and intents, and m_swa serves page callbacks and thumbnail
	 * dimensions.
	 */
	private ActivitySecureWebMain m_swa = null;
	private WebView m_webView;
	private WrDownloadManager m_downloadManager;
	private Handler m_handler = null;
	private BrowserPageList m_tabList = null;
	/**
	 * Cached current URL, refreshed from the WebView only while m_isActive. After deactivate it is
	 * the URL that reactivate reloads, and Initialize replaces this default with the start page
	 * preference.
	 */
	private String m_url = "about:blank";
	/**
	 * URL the WebView first requested, before any redirect. update falls back to m_url when the
	 * WebView reports none, and onPageFinished passes it into the history record.
	 */
	private String m_originalUrl = "about:blank";
	private String m_title = null;
	private Bitmap m_favicon = null;
	private Context m_context = null;
	/**
	 * Set by connect and disconnect under the instance lock. While true, page start and finish
	 * events go to the host activity and update skips its immediate thumbnail refresh.
	 */
	private boolean m_connected;
	private int m_index = -1;
	/**
	 * True once reactivate has loaded a WebView and until deactivate destroys it. The getters read
	 * live values from the WebView only in this state.
	 */
	private boolean m_isActive = false;
	/**
	 * Set by update after each finished load. refreshThumbnail captures a new picture only while
	 * this flag and m_isActive are both true.
	 */
	private boolean m_isThumbnailDirty = false;
	private Date m_lastRefresh = new Date();
	private BitmapDrawable m_thumbnail;
	/**
	 * Base name, without extension, of this tab's file in the thumb directory. It is a random UUID
	 * for a new tab and is replaced by the saved name in fromJSON.
	 */
	private String m_thumbnailFilename = null;
	private boolean m_isSecure = false;
	/**
	 * Set to true at each page start and dropped to false by the first resource that is neither
	 * https nor a data URL.
	 */
	private boolean m_loadedResourcesAreSecure = false;
	/**
	 * Held false while loadThumbnailFromFile decodes. toJSON saves it under "safe", and the
	 * restoring constructor discards the thumbnail instead of decoding it when it reads false.
	 */
	private boolean m_thumbnailSafe = true;
	/**
	 * Static, so one reflective lookup serves every page. It stays null until some page has run
	 * loadMethods, and doOnPause and doOnResume do nothing while it is null.
	 */
	private static Method m_onPauseMethod;
	private static Method m_onResumeMethod;
	/**
	 * Per instance, so each page repeats the lookup once, on its first WebView, and rewrites the
	 * shared static methods with the same result.
	 */
	private boolean m_methodsLoaded = false;
	/**
	 * Block page URI recorded when a restricted load turned out to be the block page itself. Later
	 * loads matching it skip the restriction check in onPageStarted, so the block page is not
	 * redirected again.
	 */
	private Uri m_blockPageUri = null;
	private ImageSuppressionSitePatterns m_imageSuppression = null;
	// Issuer common name mapped to the subject common name accepted despite SSL errors
	private static final HashMap<String, String> EXCEPTED_CERTS = new HashMap<String, String>() 
	{{
		// isExceptedCert compares both names with equals, so this wildcard value matches only a
		// certificate whose subject common name is that literal string.
		put("RapidSSL RSA CA 2018", "*.customer.example");
	}}; 
	
	/**
	 * Constructor for a new page and loading the default start page URL based
	 * on user preferences.
	 * 
	 * @param secureWebActivity	The host Activity.
	 * 
	 * @param tabList			Reference to the list object that holds all of
	 * 							the tabs associated with the secure browser.
	 */
	public BrowserPage(ActivitySecureWebMain secureWebActivity, BrowserPageList tabList) {
		Initialize(secureWebActivity, tabList);
	}
	
	/**
	 * Constructor for a existing page and loading the URL from the passed
	 * source data.
	 * 
	 * @param secureWebActivity	The host Activity.
	 * 
	 * @param pageData			Source data.
	 * 
	 * @param tabList			Reference to the list object that holds all of
	 * 							the tabs associated with the secure browser.
	 */
	public BrowserPage(ActivitySecureWebMain secureWebActivity, JSONObject pageData, BrowserPageList tabList) {
		// fromJSON runs after Initialize so the saved URL, thumbnail name and flag replace the
		// defaults. A key missing from pageData leaves the later fields at their defaults.
		Initialize(secureWebActivity, tabList);
		fromJSON(pageData);
		
		// A false flag means the tab was saved while its thumbnail was being decoded, so no decode
		// is tried. getThumbnail then falls back to the blank thumbnail.
		if (m_thumbnailSafe) {
			m_thumbnail = loadThumbnailFromFile();
		}
		else {
			File file	= new File(m_thumbnailFilename);
			file.delete();
		}
	}
	
	/**
	 * Shared setup for both constructors. No WebView is made here; one is created on the first
	 * setFocus(true) or getView. Dialogs in this class are posted to the host activity's handler,
	 * or to the SSL error handler.
	 */
	private void Initialize(ActivitySecureWebMain secureWebActivity, BrowserPageList tabList) {
		m_context			= secureWebActivity;
		m_swa				= secureWebActivity;
		m_index				= -1;
		m_tabList			= tabList;
		m_imageSuppression	= ImageSuppressionSitePatterns.getInstance(secureWebActivity);
		
		m_favicon = BitmapFactory.decodeResource( m_context.getResources(), R.drawable.favicon_blank);

		// A random UUID keeps the thumbnail files of different tabs apart in the shared thumb
		// directory.
		m_thumbnailFilename = UUID.randomUUID().toString();
		m_downloadManager	= new WrDownloadManager(secureWebActivity, secureWebActivity.getHandler());
		m_handler			= m_swa.getHandler();
		
		m_url = AppPreferencesSecureWeb.getStringPreference(secureWebActivity, "PREF_BROWSER_START_PAGE");
	}

	/**
	 * Set the URL for the current page.
	 */
	public void setUrl(String url) {
		m_url = url;
	}
	
	/**
	 * Updates all of the associated view data for this page once the page has
	 * finished loading.
	 */
	public void update() {
		// Called from onPageFinished. Copies the title, the URL, the original URL and the favicon
		// (only when the WebView has one, so the last icon is kept), then marks the thumbnail
		// dirty. A connected tab is on screen, so its snapshot waits until setFocus(false); a
		// disconnected one is captured now.
		try {
			m_title		= m_webView.getTitle();
			
			if (m_webView.getFavicon() != null) {
				m_favicon	= m_webView.getFavicon();
			}
			
			m_url				= m_webView.getUrl();
			
			if (m_webView.getOriginalUrl() == null) {
				m_originalUrl		= m_url;
			}
			else {
				m_originalUrl		= m_webView.getOriginalUrl();
			}
			
			m_lastRefresh		= new Date();
			m_isThumbnailDirty	= true;
			
			if (!connected()) {
				refreshThumbnail();
			}
		}
		catch (Exception x) {
			Log.e("SecureBrowserTab.update: ", x);
		}
		// Outside the try, so it is set even when copying fails. A non-null certificate means the
		// page was loaded over TLS.
		m_isSecure = (m_webView.getCertificate() == null) ? false : true;
		Log.d("Page loaded: " + m_title);
	}
	
	/**
	 * Deactivates the current page signaling that its resources do not need to
	 * be kept active.
	 */
	public void deactivate() {
		Log.d("Deactivating Page: " + m_title);
		
		// Caches the URL, title and favicon before destroying the WebView, so the getters and
		// reactivate keep working from those values. Calling this on an inactive page does
		// nothing.
		if (m_isActive == true) {
			m_isActive	= false;
			m_url		= m_webView.getUrl();
			m_title		= m_webView.getTitle();
			m_favicon	= m_webView.getFavicon();
			m_webView.destroy();
			m_webView	= null;
			// Only a hint to the runtime to reclaim the destroyed view's memory.
			System.gc();
		}
	}
	
	public void download(String url) {
		try {
			// Sends a manual download through the same manager as WebView downloads, with an empty
			// content disposition, an empty MIME type and a length of 0. The manager's
			// IllegalArgumentException message is shown as a toast.
			m_downloadManager.onDownloadStart(url, m_webView.getSettings().getUserAgentString(), "", "", 0);
		}
		catch (IllegalArgumentException e) {
			Toast.makeText(m_context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the focus for the page signaling that it is the active page in the
	 * workspace.
	 */
	@Override
	public void setFocus(boolean hasFocus, ActivitySecureWebMain.SecureWebChromeClient client) {
		// Three paths. Losing focus snapshots the thumbnail while the WebView still exists, stops
		// forwarding events and pauses the view. Gaining focus on an inactive tab builds a WebView
		// and loads the cached URL. Gaining focus on an active tab reconnects and resumes.
		if (!hasFocus) {
			refreshThumbnail();
			disconnect();
			doOnPause();
			if (m_webView != null) 
				m_webView.setWebChromeClient(client);
		}
		else if (!isActive()) {
			initializeWebView();
			// connect runs before reactivate so the load's page start event already reaches the
			// host.
			connect();
			m_webView.setWebChromeClient(client);
			reactivate();
		}
		else {
			connect();
			m_webView.setWebChromeClient(client);
			doOnResume();
		}
	}
	
	/**
	 * Handles reactivating the page.
	 */
	private void reactivate() {
		// Marks the page active before loading so getUrl and getTitle read from the WebView from
		// now on. initializeWebView must have run first.
		m_isActive = true;
		
		m_webView.loadUrl(m_url);
	}
	
	/**
	 * Initializes a new WebView based on user preferences when required.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initializeWebView() {
		Log.d("Activating Page: " + m_title);
		
		m_webView = new WebView(m_context);
		m_webView.setFocusable(true);
		// This page is both the client and the download listener, so page callbacks and downloads
		// arrive in the methods below.
		m_webView.setWebViewClient(this);
		m_webView.setDownloadListener(this);
		WebSettings settings = m_webView.getSettings();
		
		// Settings are read from preferences each time a WebView is built, so preference changes
		// reach an inactive tab when it is next focused.
		boolean javaScriptEnabled	= AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_ENABLE_JAVASCRIPT");
		enableJavaScript(javaScriptEnabled);

		boolean allowJavaScriptToOpenWindows = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS");
		allowJavaScriptToOpenWindows(allowJavaScriptToOpenWindows);

		boolean saveFormData	= AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_SAVE_FORM_DATA");
		saveFormData(settings, saveFormData);

		boolean enableGeoLocation	= AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_BROWSER_ENABLE_GEOLOCATION");
		enableGeoLocation(settings, enableGeoLocation);

		String userAgent	= AppPreferencesSecureWeb.getStringPreference(m_context, "PREF_BROWSER_USER_AGENT");
		
		// If representing default, set it now and persist it
		if (userAgent.equalsIgnoreCase("default")) {
			userAgent = WebSettings.getDefaultUserAgent(m_context);
			// Strip the WebView markers from the default user agent
			if (!TextUtils.isEmpty(userAgent) && userAgent.contains("Version/4.0 ")) {
				userAgent = userAgent.replace("Version/4.0 ", "");
			}
			if (!TextUtils.isEmpty(userAgent) && userAgent.contains("; wv)")) {
				userAgent = userAgent.replace("; wv)", ")");
			}
			// Storing the resolved string means later builds find a concrete agent instead of
			// "default" and skip this branch.
			AppPreferencesSecureWeb.setStringPreference(m_context, "PREF_BROWSER_USER_AGENT", userAgent);
			settings.setUserAgentString(userAgent);
		}
		else {
			settings.setUserAgentString(userAgent);
		}
		
		// Saved passwords are off whatever the preferences say. Multiple windows are on, so window
		// requests go to the chrome client that setFocus installs.
		settings.setSavePassword(false);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportMultipleWindows(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		
		boolean enableAppCache = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_ENABLE_APP_CACHE");
		enableAppCache(settings, enableAppCache);
		
		settings.setDatabaseEnabled(true);
		// Web SQL databases are kept in the app-private "database" directory.
		settings.setDatabasePath(m_context.getDir("database", Context.MODE_PRIVATE).getPath());
		
		m_webView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Taps give the view focus so it receives key input. Returning false lets the
				// WebView still handle the touch itself.
				final int action = ev.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				
				return false;
			}
		});
		
		// Sets the image policy for the cached URL before the first load starts.
		applyImageSuppression(m_url, false);
		
		// Runs last so that the reflective pause and resume methods exist before setFocus can call
		// doOnPause or doOnResume.
		loadMethods();
	}
	
	private void refreshThumbnail() {
		// about: pages, matched case-insensitively, never get a snapshot. Clearing the dirty flag
		// keeps the previous thumbnail.
		if (m_url != null && m_url.regionMatches(true, 0, "about:", 0, "about:".length())) {
			m_isThumbnailDirty = false;
		}
		
		// An inactive tab has no WebView to capture, so it keeps its last thumbnail.
		if (m_isActive && m_isThumbnailDirty) {
			m_thumbnail			= getCurrentThumbnail();
			m_isThumbnailDirty	= false;
		}
	}
	
	/**
	 * Updates the thumbnail for this page when refresh is required.
	 * 
	 * @return The thumbnail loaded from file, or null if none could be loaded.
	 */
	private BitmapDrawable getCurrentThumbnail() {
		Log.d("Refreshing thumbnail: " + m_title);

		// Rasterizes the whole captured page, crops its top-left corner to thumbnail size, writes
		// it as JPEG and returns the bitmap read back by loadThumbnailFromFile. If any step fails,
		// whatever file already exists under this tab's name is what gets loaded.
		String thumbnailDirString = getThumbnailDir().getAbsolutePath();

		Bitmap bitmap = null;
		Picture picture = m_webView.capturePicture();
		Bitmap thumbnailBitmap = null;

		if (null != picture) {
			int webViewPictureWidth = picture.getWidth();
			int webViewPictureHeight = picture.getHeight();

			if (webViewPictureHeight > 0 && webViewPictureWidth > 0) {
				FileOutputStream out = null;

				// Create bitmap and rasterize
				try {
					// RGB_565 uses 2 bytes per pixel, half of ARGB_8888. A tall page can still
					// exhaust memory; that error is caught and the snapshot is skipped.
					bitmap = Bitmap.createBitmap(webViewPictureWidth, webViewPictureHeight, Bitmap.Config.RGB_565);
				}
				catch (OutOfMemoryError error) {
					Log.w("Failed to create bitmap for web view: " + error.toString());
					bitmap = null;
				}
				catch (Exception error) {
					Log.w("Failed to create bitmap for web view: " + error.toString());
					bitmap  = null;
				}

				if (null != bitmap) {
					Canvas canvas = new Canvas(bitmap);
					canvas.drawPicture(picture);
				}

				// Crop to a thumbnail size
				if (null != bitmap) {
					int defaultWidth = m_swa.getThumbnailWidth();
					int defaultHeight = m_swa.getThumbnailHeight();
					// Each side is the smaller of the picture size and the thumbnail size. A
					// 1080×4000 picture with a 240×320 thumbnail keeps its 240×320 top-left
					// corner, while a 200×150 picture is kept whole.
					int width = (webViewPictureWidth >= defaultWidth) ? defaultWidth : webViewPictureWidth;
					int height = (webViewPictureHeight >= defaultHeight) ? defaultHeight : webViewPictureHeight;

					try {
						thumbnailBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
					}
					catch (OutOfMemoryError error) {
						Log.w("Failed to obtain thumbnail from webview: " + error.toString());
						thumbnailBitmap = null;
					}
					catch (Exception error) {
						Log.w("Failed to obtain thumbnail from webview: " + error.toString());
						thumbnailBitmap = null;
					}

					if (null != thumbnailBitmap) {
						File file = new File(thumbnailDirString, m_thumbnailFilename + ".jpg");

						try {
							out = new FileOutputStream(file);
						}
						catch (FileNotFoundException e) {
							Log.e("Failed to open image file for '" + m_title + "'", e);
						}

						if (null != out) {
							// Quality 20 out of 100 keeps the files small. The cropped bitmap is
							// recycled once it is written.
							thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
							thumbnailBitmap.recycle();

							try {
								out.close();
							}
							catch (IOException exception) {
								// A stream that failed to close may have left an incomplete file,
								// so the file is removed.
								file.delete();
							}
						}
					}

					// The full-page bitmap is recycled once cropping has been tried, whether or
					// not it succeeded.
					bitmap.recycle();
				}
			}
		}

		return loadThumbnailFromFile();
	} 
	
	/**
	 * Prefers the .jpg written by getCurrentThumbnail and falls back to a .png with the same base
	 * name. Returns null when the directory or file is missing or decoding fails, and swallows
	 * every error.
	 */
	private BitmapDrawable loadThumbnailFromFile() {
		BitmapDrawable drawable = null;
		File filePath = null;
		
		try {
			File dir = getThumbnailDir();
			String fileDirString = dir.getAbsolutePath();
			// The flag is false, and persisted, for the whole decode and set back to true at the
			// end. A tab saved in between is therefore restored without trying this decode again.
			setThumbnailSafe(false);

			if (dir.exists()) {
				filePath = new File(fileDirString, m_thumbnailFilename + ".jpg");
				if (!filePath.exists()) {
					filePath = new File(fileDirString, m_thumbnailFilename + ".png");
				}

				if (filePath.exists()) {
					try {
						int width = m_swa.getThumbnailWidth();
						int height = m_swa.getThumbnailHeight();

						// Create a bitmap that has been scaled to the specified width
						BitmapScaler bitmapScaler = new BitmapScaler(m_context, filePath, width);
						Bitmap bitmap = bitmapScaler.getScaled();

						// Crop to a thumbnail size
						if (null != bitmap) {
							// Height is cut to the scaled bitmap's height when that is shorter,
							// and the width stays the thumbnail width. A scaled 240×180 bitmap
							// with a 240×320 thumbnail gives a 240×180 drawable. If createBitmap
							// throws, the catch below leaves the result null.
							if (bitmap.getHeight() < m_swa.getThumbnailHeight()) {
								height = bitmap.getHeight();
							}
							
							try {
								drawable = new BitmapDrawable(Bitmap.createBitmap(bitmap, 0, 0, width, height));
							}
							catch (OutOfMemoryError exception) {
								Log.w("Failed to create drawable bitmap due to insufficient memory: " + exception.toString());
							}
							catch (Exception exception) {
								Log.w("Failed to create drawable bitmap due to insufficient memory: " + exception.toString());
							}
						}
					}
					catch (OutOfMemoryError exception) {
						Log.d("error loading bitmap: " + filePath.getAbsolutePath(), exception);
					}
					catch (Exception exception) {
						Log.d("error loading bitmap: " + filePath.getAbsolutePath(), exception);
					}
				}
			}
		}
		catch (OutOfMemoryError exception) {
			// ignore
		}
		catch (Exception exception) {
			// ignore
		}

		setThumbnailSafe(true);
		Log.d("Refreshed thumbnail: " + m_title);
		return drawable;
	}
	
	private File getThumbnailDir() {
		// The thumb directory under the app's data directory is created on demand by every caller,
		// so no separate setup step is needed.
		String thumbnailDirString = m_context.getApplicationInfo().dataDir + "/thumb";
		File thumbnailDir = new File(thumbnailDirString);

		if (!thumbnailDir.exists()) {
			thumbnailDir.mkdirs();
		}

		return thumbnailDir;
	}
	
	/**
	 * Loads the specific URL into the active WebView. 
	 */
	public void loadUrl(String url) {
		// Sets the image policy for the new URL before loading so the first requests already
		// follow it. An existing WebView is required.
		applyImageSuppression(url, false);
		m_webView.loadUrl(url);
		m_webView.requestFocus();
	}
	
	/**
	 * Checks to see if there are any forward navigation options available for
	 * the page.
	 */
	public boolean canGoForward() {
		// Returns false for an inactive tab, which has no WebView.
		return (m_webView != null) ? m_webView.canGoForward() : false;
	}

	/**
	 * Checks to see if there are any backward navigation options available for
	 * the page.
	 */
	public boolean canGoBack() {
		return (m_webView != null) ? m_webView.canGoBack() : false;
	}

	/**
	 * Go backwards along the navigation path if the page has back browsing
	 * history.
	 * 
	 * @return Status of whether or not backward navigation was performed.
	 */
	public boolean goBack() {
		// Returns whether a step was actually taken, so the caller can react when there is no
		// history.
		boolean canGoBack	= canGoBack();
		
		if (canGoBack) {
			m_webView.goBack();
		}
		
		return canGoBack;
	}
	
	/**
	 * Go forwards along the navigation path if the page has forward browsing
	 * history.
	 * 
	 * @return Status of whether or not forward navigation was performed.
	 */
	public boolean goForward() {
		boolean canGoForward	= canGoForward();
		
		if (canGoForward) {
			m_webView.goForward();
		}
		
		return canGoForward;
	}
	
	/**
	 * Get the initially loaded URL for this page operation
	 * so that we can determine redirects.
	 */
	public String getOriginalUrl() {
		return m_originalUrl;
	}
	
	/**
	 * Closes and removes the current page. 
	 */
	public boolean close() {
		// Deletes the .jpg thumbnail, or the .png one when no .jpg exists, and returns true only
		// if a file was deleted. A tab that never saved a thumbnail returns false even though its
		// WebView is still destroyed.
		File thumbnailDir	= getThumbnailDir();
		File file			= new File(thumbnailDir.getAbsolutePath() + "/" + m_thumbnailFilename + ".jpg");
		boolean result		= false;
		
		if (file.exists()){
			result = file.delete();
		}
		else {
			file = new File(thumbnailDir.getAbsolutePath() + "/" + m_thumbnailFilename + ".png");
			if (file.exists()) {
				result = file.delete();
			}
		}
		
		if (m_webView != null) {
		    m_webView.destroy();
		}
		
		return result;
	}
	
	/**
	 * Both names must match exactly: the issuer common name must be a key, and the subject common
	 * name must equal that key's value.
	 */
	private boolean isExceptedCert(SslCertificate cert) {
		return EXCEPTED_CERTS.containsKey(cert.getIssuedBy().getCName()) && EXCEPTED_CERTS.get(cert.getIssuedBy().getCName()).equals(cert.getIssuedTo().getCName());
	}
	
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler h, final SslError err) {
		// The load waits until proceed or cancel is called. The decision runs in a Runnable posted
		// to the error handler, and an excepted certificate proceeds without a dialog. Yes
		// proceeds. No, a back-press cancel and a BadTokenException (no usable window for the
		// dialog) all cancel the load.
		final DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				h.proceed();
			}
		};
		final DialogInterface.OnClickListener nolistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				h.cancel();
			}
		};

		h.post(new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(m_context);
				b.setMessage(R.string.browser_sslerrorconfirm);
				b.setPositiveButton(R.string.yes, yeslistener);
				b.setNegativeButton(R.string.no, nolistener);
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						nolistener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
				
				try {
					if (isExceptedCert(err.getCertificate()))
						h.proceed();
					else
						b.show();
				}
				catch (WindowManager.BadTokenException e) {
				  	  if (nolistener != null) {
						  // Assume they meant false or cancel
						  try {
							  nolistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
						  }
						  catch (java.lang.NullPointerException n) {
							  // ignore
						  }
					  }
				}
			}
		});
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Replaces this page as the view's download listener with the manager itself, so later
		// downloads skip onDownloadStart's logging. Returning true stops the WebView from loading
		// the URL itself.
		view.setDownloadListener(m_downloadManager);
		if (startActivityForUrl(url)) {
			return true;
		}
		if (url != null) {
			// The scheme is the text before the first colon, compared case-sensitively.
			// "mailto:a@b" yields "mailto" and is handed to an ACTION_VIEW intent. A URL with no
			// colon, or one starting with ':' (empty scheme), stays in the WebView. When no app
			// handles the intent, the URL also stays.
			int separatorIndex = url.indexOf(':');
			if (separatorIndex != -1) {
				String scheme = url.substring(0, separatorIndex);
				if (!scheme.equals("http")
						&& !scheme.equals("https")
						&& !scheme.equals("about")
						&& !scheme.equals("inline")
						&& !scheme.equals("javascript")
						&& !scheme.equals("")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						m_context.startActivity(intent);
						return true;
					} catch (ActivityNotFoundException ignored) {
						// No application can handle this request. Fall through
						// to browser.
						// Continue and load in the Browser
					}
				}
			}
			
			// Both remaining paths defer to the WebViewClient default, which lets the WebView load
			// the URL.
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		return super.shouldOverrideUrlLoading(view, url);
	}	
	
	/**
	 * Parses the URL as an intent URI. Returns true only when no installed activity resolves the
	 * intent, the intent names a package, and a market search for that package was started. A
	 * resolvable intent or a parse error returns false, leaving the URL to the scheme check.
	 */
	boolean startActivityForUrl(String url)
	{

		Intent intent;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException ex) {
			Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
			return false;
		}
		PackageManager pm = m_context.getPackageManager();
		if (pm.resolveActivity(intent, 0) == null) {
			String packagename = intent.getPackage();
			if (packagename != null) {
				Intent packageIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pname:" + packagename));
				packageIntent
						.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					m_context.startActivity(packageIntent);
				} catch (ActivityNotFoundException ex) {
					return false;
				}
				Log.d("startActivityForUrl!");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Synchronized like connect and disconnect, so a flag change made on one thread is seen by
	 * WebView callbacks on another.
	 */
	private synchronized boolean connected() {
		return m_connected;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		
		if (connected()) {
			m_swa.onPageStarted(view, url);
		}
		
		//Skip processing if url is a local file or for about pages.
		if (url.startsWith("file://") || url.startsWith("/") || url.startsWith("about:")) {
			return;
		}
		
		Uri uri = Uri.parse(url);
		// A load of the remembered block page bypasses the restriction check, because the block
		// page itself may lie outside the allowed patterns.
		boolean isContentBlockPage = urisMatch(m_blockPageUri, uri);
		
		if (!isContentBlockPage) {
			//Check to see if the current URL is not allowed
			RestrictToSitePatterns restrictSites = RestrictToSitePatterns.getInstance(m_context);
			if (!restrictSites.allowUrl(url)) {
				//Access to the current URL is restricted, redirect to 
				//block page if specified.
				String block_url = AppPreferencesSecureWeb.getStringPreference(m_context, "PREF_BROWSER_BLOCK_URL");
				// The block page preference is normalized with guessUrl and must itself pass the
				// allowed patterns. If it fails, or is empty or has no scheme, the tab goes to
				// about:blank.
				block_url = URLUtil.guessUrl(block_url);
				if (!restrictSites.allowUrl(block_url)) {
					block_url = null;
				}
				
				if ((block_url == null) || (block_url.length() <= 0)) {
					block_url = "about:blank";
				}
				else {
					Uri blockUri = Uri.parse(block_url);
					
					if (blockUri.getScheme() == null) {
						block_url	= URLUtil.guessUrl(block_url);
						blockUri	= Uri.parse(block_url);
					}
					
					if (blockUri.getScheme() == null) {
						block_url = "about:blank";
					}
					else {
						// When the restricted URL already is the block page, it is remembered in
						// m_blockPageUri and not redirected, so it loads now and later visits skip
						// the check.
						if (urisMatch(uri, blockUri)) {
							m_blockPageUri		= blockUri;
							block_url			= null;
						}
					}
				}
				
				// Stopping first cancels the restricted load. Returning skips classification and
				// safe search for a URL that will not be shown.
				if (block_url != null) {
					//Need to redirect to block page.
					view.stopLoading();
					view.loadUrl(block_url);
					return;
				}
			}
		}
		
		applyImageSuppression(url, false);
		
		SecureWebBrowsing.classifyUrl(m_context, url);
		// Reset at each page start; onLoadResource clears it as resources arrive.
		m_loadedResourcesAreSecure = true;
		
		// Safe search is on unless the preference is "Off"
		String safeSearchPref = AppPreferencesSecureWeb.getStringPreference(m_context, "PREF_BROWSER_SAFE_SEARCH_CRITERIA");
		// Any value other than the exact string "Off", including another letter case, keeps safe
		// search on.
		boolean safeSearchOn = (!safeSearchPref.equals("Off"));
		
		// With safe search on, a URL containing either of these paths is replaced by about:blank.
		if (safeSearchOn && (url.contains("account/general"))) {
				view.loadUrl("about:blank");
		}
		if (safeSearchOn && (url.contains("preferences/preferences;"))) {
			view.loadUrl("about:blank");
		}
		// Compare without the first 12 characters of the provider URL
		if (url.contains(m_context.getString(R.string.browser_search_provider_google_url).substring(12, m_context.getString(R.string.browser_search_provider_google_url).length()))) {								
			// Appending the marker starts a new load. That URL contains the marker, so on its own
			// onPageStarted this check fails and no loop forms.
			if (safeSearchOn && !url.contains("safe=strict")) {
				view.loadUrl(url + "&safe=strict");	
			}
		} else if (url.contains(m_context.getString(R.string.browser_search_provider_base_bing_url))) {
			if (safeSearchOn && !url.contains("adlt=strict")) {
				view.loadUrl(url + "&adlt=strict");				
			}
		} else if (url.contains(m_context.getString(R.string.browser_search_provider_base_yahoo_url))) {
			if (safeSearchOn && !url.contains("vm=r")) {
				view.loadUrl(url + "&vm=r");				
			}
		}
	}
	
	private boolean urisMatch(Uri uri1, Uri uri2) {
		if ((uri1 != null) && (uri2 != null)) {
			if ((uri1.getHost() == null) || (uri2.getHost() == null)) {
				return false;
			}
			if (uri1.getHost().compareToIgnoreCase(uri2.getHost()) != 0) {
				return false;
			}
			
			List<String> segments1 = uri1.getPathSegments();
			List<String> segments2 = uri2.getPathSegments();
			final int segmentSize  = segments1.size();
			
			if (segmentSize != segments2.size()) {
				return false;
			}
			
			for (int index = 0; index < segmentSize; ++index) {
				if (segments1.get(index).compareToIgnoreCase(segments2.get(index)) != 0) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public synchronized void onPageFinished(WebView wv, String url) {
		super.onPageFinished(wv, url);

		update();

		if (connected()) {
		    m_swa.onPageFinished(wv, this, url);
		}
		
		// do not update history for about: pages
		if (url.regionMatches(true, 0, "about:", 0, "about:".length())) {
			return;
		}
		
		SiteManager.updateHistoryRecord(m_context, getTitle(), getUrl(), getOriginalUrl(), getFavicon());
	}
	
	/**
	 * Once false, the flag stays false until the next onPageStarted, so a single plain-http
	 * resource marks the whole page as mixed.
	 */
	public void onLoadResource (WebView view, String url) {
		super.onLoadResource(view, url);
		
		if (m_loadedResourcesAreSecure) {
			boolean resourceIsSecure = URLUtil.isHttpsUrl(url)|| URLUtil.isDataUrl(url);
			if (resourceIsSecure == false) {
				m_loadedResourcesAreSecure = false;
			}
		}
	}
	
	@Override
	public void onDownloadStart(final String url, final String useragent, final String contentDisposition, final String mimetype, long contentLength) {
        Log.d("download: " + url);
		// Logs and hands off to the manager. After shouldOverrideUrlLoading has run, the view
		// calls the manager directly instead of this method.
		m_downloadManager.onDownloadStart(url, useragent, contentDisposition, mimetype, contentLength);
	}
	
	@Override
    public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
		// The WebView waits for one of the two messages. The dialog is posted to the host handler.
		// Yes sends resend. No, a back-press cancel, or a BadTokenException when no window can
		// show the dialog, sends dontResend.
		final DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				resend.sendToTarget();
            }
		};
		final DialogInterface.OnClickListener nolistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dontResend.sendToTarget();
            }
		};
		
		m_handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(m_context);
				b.setMessage(R.string.browser_postdataconfirm);
				b.setPositiveButton(R.string.yes, yeslistener);
				b.setNegativeButton(R.string.no, nolistener);
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						nolistener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
				
				try {
					b.show();
				}
				catch (WindowManager.BadTokenException e) {
				  	if (nolistener != null) {
						// Assume they meant false or cancel
						try {
							nolistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
						}
						catch (java.lang.NullPointerException n) {
							// ignore
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
		String username = null;
		String password = null;

		boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

		if (reuseHttpAuthUsernamePassword && (view != null)) {
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

			if ((credentials != null) && (credentials.length == 2)) {
				username = credentials[0];
				password = credentials[1];
			}
		}

		if ((username != null) && (password != null)) {
			handler.proceed(username, password);
		}
		else {
			handler.cancel();
		}
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// Returning null lets the WebView fetch every request itself.
		return null;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e(String.format("Error (%d): %s loading %s", errorCode, description, failingUrl));
	}

	/**
	 * Restore from JSONObject.
	 */
	public void fromJSON(JSONObject jsonObject) {
		// Keys are read in the order url, thumb, title, safe, and the first missing key throws,
		// leaving later fields at their prior values. m_thumbnailSafe is forced false before title
		// and safe are read, so a record missing either is treated as unsafe. A null object
		// changes nothing.
		if (jsonObject != null) {
			try {
				m_url = jsonObject.getString("url");
				m_thumbnailFilename = jsonObject.getString("thumb");
				// A restored tab starts inactive, with no WebView until it gets focus.
				m_isActive = false;
				m_thumbnailSafe = false;
				m_title = jsonObject.getString("title");
				m_thumbnailSafe = jsonObject.getBoolean("safe");
			}
			catch (JSONException e) {}
		}
	}

	/**
	 * Flatten object into a JSONObject.
	 * 
	 * @return Newly created JSONObject.
	 */
	public JSONObject toJSON() {
		// Uses getTitle and getUrl, which refresh from the WebView while active, so the saved
		// values match the live page. Returns null rather than a partial object on a
		// JSONException.
		JSONObject jsonObject;
		
	    try {
	    	jsonObject = new JSONObject();
	    	jsonObject.put("title", getTitle());
	    	jsonObject.put("url", getUrl());
	    	jsonObject.put("thumb", m_thumbnailFilename);
	    	jsonObject.put("safe", m_thumbnailSafe);
        } 
	    catch (JSONException e) {
	        Log.e("toJSON - JSONException: ", e);
	        jsonObject = null;
	    }
	    
	    return jsonObject;
	}

	/**
	 * Set the index position for this page in the list.
	 */
	public synchronized void setIndex(int index) {
		m_index = index;
	}

	/**
	 * Marks this page as connected to the host Activity.
	 */
	public synchronized void connect() {
		m_connected = true;
	}

	/**
	 * Marks this page as disconnected from the host Activity.
	 */
	public synchronized void disconnect() {
		m_connected = false;
	}
	
	/**
	 * Get the index position for this page from the list.
	 * 
	 * @return	Index of this page in the list, greater than or equal to 0 for
	 *			valid position or less than or equal to -1 for invalid position.
	 */
	public synchronized int getIndex() {
		// -1 until the list calls setIndex.
		return m_index;
	}
	
	/**
	 * Get the view associated with this page.
	 * 
	 * @return The WebView associated with this page.
	 */
	public synchronized View getView() {
		// Creates a WebView when none exists, but does not mark the page active or load a URL;
		// setFocus does that.
		if (m_webView == null) {
			initializeWebView();	
		}
		
		return m_webView;
	}
	
	/**
	 * Gets the last time this page was refreshed.
	 */
	public synchronized Date getLastRefresh() {
		return m_lastRefresh;
	}

	/**
	 * Gets the current URL for this page.
	 */
	public synchronized String getUrl() {
		if (m_isActive) {
			// Also refreshes the cache, so the value stays available after deactivate destroys the
			// WebView.
			m_url = m_webView.getUrl();
		}
		return m_url;
	}

	/**
	 * Gets the current title of this page.
	 */
	public synchronized String getTitle() {
		if (m_isActive) {
			m_title = m_webView.getTitle();
			
			// Use the URL as the title for about: pages
			if((m_url != null) && (m_url.contains("about:"))) {
				  m_title = m_url;
			}
		}
		return m_title;
	}

	/**
	 * Gets the favicon bitmap for this page.
	 */
	public synchronized Bitmap getFavicon() {
		if (m_isActive) {
			m_favicon = m_webView.getFavicon();
		}
		
		// A missing icon is replaced by the blank favicon resource, and that image is cached for
		// later calls.
		if (m_favicon == null) {
			m_favicon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.favicon_blank);
		}
		
		return m_favicon;
	}

	/**
	 * Gets the thumbnail for this page.
	 */
	@Override
	public BitmapDrawable getThumbnail() {
		// Refreshes first, so an active, dirty tab is captured on demand. The blank thumbnail
		// fallback is then cached in m_thumbnail.
		refreshThumbnail();
		
		if (m_thumbnail == null) {
			m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.thumbnail_blank));
		}
		
		return m_thumbnail;
	}

	/**
	 *	Gets the active state of this page.
	 *
	 * @return Active state of this page, true for active or false if inactive.
	 */
	public synchronized boolean isActive() {
		return m_isActive;
	}
	
	/**
	 * Invokes WebView.onPause through reflection.
	 */
	public void doOnPause() {
		// Pauses the WebView's processing. Does nothing before any loadMethods has run or when the
		// tab has no WebView, and invocation errors are only logged.
		if(m_onPauseMethod != null) {
			try {
				if (m_webView != null) {
					m_onPauseMethod.invoke(m_webView);
				}
			} 
			catch (IllegalArgumentException e) {
				Log.e("CustomWebView", "doOnPause(): " + e.getMessage());
			} 
			catch (IllegalAccessException e) {
				Log.e("CustomWebView", "doOnPause(): " + e.getMessage());
			} 
			catch (InvocationTargetException e) {
				Log.e("CustomWebView", "doOnPause(): " + e.getMessage());
			}
		}
	}
	/**
	 * Invokes WebView.onResume through reflection.
	 */
	public void doOnResume() {
		if(m_onResumeMethod!= null) {
			try {
				if (m_webView != null) {
					m_onResumeMethod.invoke(m_webView);
				}
			} 
			catch (IllegalArgumentException e) {
				Log.e("CustomWebView", "doOnResume(): " + e.getMessage());
			} 
			catch (IllegalAccessException e) {
				Log.e("CustomWebView", "doOnResume(): " + e.getMessage());
			}
			catch (InvocationTargetException e) {
				Log.e("CustomWebView", "doOnResume(): " + e.getMessage());
			}
		}
	}
	
	private void loadMethods() {
        if (!m_methodsLoaded) {
            try {
                // Both lookups share one try, so if either is missing both are cleared and pause
                // and resume are skipped. The lookup still counts as done afterwards.
                m_onPauseMethod  = WebView.class.getMethod("onPause");
                m_onResumeMethod = WebView.class.getMethod("onResume");
            }
            catch (SecurityException e) {
            	Log.e("CustomWebView", "loadMethods(): " + e.getMessage());
            	m_onPauseMethod		= null;
            	m_onResumeMethod	= null;
            }
            catch (NoSuchMethodException e) {
            	Log.e("CustomWebView", "loadMethods(): " + e.getMessage());
            	m_onPauseMethod		= null;
            	m_onResumeMethod	= null;
            }

            m_methodsLoaded = true;
         }
    }
	
	/**
	 * Saves the whole tab list on every change, so the stored flag follows the decode in
	 * loadThumbnailFromFile.
	 */
	public void setThumbnailSafe(boolean isSafe) {
		m_thumbnailSafe = isSafe;
		
		if (m_tabList != null) {
			m_tabList.saveListToFile();
		}
	}
	
	/**
	 * Clears the memory and disk cache and removes every cookie through the process-wide
	 * CookieManager, which affects all tabs. Nothing happens for a tab without a WebView.
	 */
	public void clearCache() {
		if (m_webView != null) {
			m_webView.clearCache(true);
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager != null) {
				cookieManager.removeAllCookie();
			}
		}
	}
	
    /**
     * Null for an inactive tab, so each public setter below does nothing there. The preference is
     * applied when the tab's WebView is next built.
     */
    private WebSettings getWebSettings() {
    	if (m_webView == null) {
    		return null;
    	}
    	else {
    		return m_webView.getSettings();
    	}
    }	
	
    public void enableJavaScript(boolean enabled) {
    	enableJavaScript(getWebSettings(), enabled);
    }
	
    private void enableJavaScript(WebSettings settings, boolean enabled) {
    	if (settings == null) {
    		return;
    	}
    	
    	settings.setJavaScriptEnabled(enabled);
    }
    
    public void allowJavaScriptToOpenWindows(boolean canOpen) {
    	allowJavaScriptToOpenWindows(getWebSettings(), canOpen);
    }
    
    private void allowJavaScriptToOpenWindows(WebSettings settings, boolean canOpen) {
    	if (settings == null) {
    		return;
    	}
    	
    	settings.setJavaScriptCanOpenWindowsAutomatically(canOpen);
   }
    
    public void saveFormData(boolean enabled) {
    	saveFormData(getWebSettings(), enabled);
    }
    
    private void saveFormData(WebSettings settings, boolean enabled) {
    	if (settings == null) {
    		return;
    	}
    	
    	settings.setSaveFormData(enabled);
    }
    
    public void setUserAgentString(String userAgent) {
    	setUserAgentString(getWebSettings(), userAgent);
    }
    
    private void setUserAgentString(WebSettings settings, String userAgent) {
    	if (settings == null) {
    		return;
    	}
    	
    	// Resolves "default" the same way initializeWebView does: the system agent with
    	// "Version/4.0 " removed and "; wv)" turned into ")", so "(Linux; Android; wv)" becomes
    	// "(Linux; Android)". The result then replaces "default" in the stored preference.
    	if (userAgent.equalsIgnoreCase("default")) {
			userAgent = WebSettings.getDefaultUserAgent(m_context);
			// Strip the WebView markers from the default user agent
			if (!TextUtils.isEmpty(userAgent) && userAgent.contains("Version/4.0 ")) {
				userAgent = userAgent.replace("Version/4.0 ", "");
			}
			if (!TextUtils.isEmpty(userAgent) && userAgent.contains("; wv)")) {
				userAgent = userAgent.replace("; wv)", ")");
			}
			AppPreferencesSecureWeb.setStringPreference(m_context, "PREF_BROWSER_USER_AGENT", userAgent);
		}

    	settings.setUserAgentString(userAgent);
    }

    public void enableAppCache(boolean enabled) {
    	enableAppCache(getWebSettings(), enabled);
    }
    
    private void enableAppCache(WebSettings settings, boolean enabled) {
    	if (settings == null) {
    		return;
    	}
    	
    	settings.setAppCacheEnabled(enabled);
    	
    	if (enabled) {
            // 8388608 bytes is 8 × 1024 × 1024. Disabling the cache leaves the size and path as
            // they were.
            settings.setAppCacheMaxSize(8388608L);
            settings.setAppCachePath(m_context.getCacheDir().getAbsolutePath());
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    	}
    }
    
    public void enableGeoLocation(boolean enabled) {
    	enableGeoLocation(getWebSettings(), enabled);
    }
    
    private void enableGeoLocation(WebSettings settings, boolean enabled) {
    	if (settings == null) {
    		return;
    	}
    	
    	settings.setGeolocationEnabled(enabled);
    }
    
    public void stopLoading() {
    	if (m_webView != null) {
    		m_webView.stopLoading();
    	}
    }
    
    public void refresh() {
    	if (m_webView != null) {
    		m_webView.reload();
    	}
    }
    
    public boolean allowImageDownloads() {
    	// Reads the live WebView URL, so a WebView must exist. With no suppression patterns,
    	// images are allowed.
    	return ((m_imageSuppression == null) || !m_imageSuppression.blockImages(m_webView.getUrl()));
    }
    
    /**
	 * Gets whether or not the currently loaded page is a secure page. 
	 */
    public boolean isSecure() {
    	return m_isSecure;
    }
    
    /**
	 * Gets whether all resources loaded for the current page are secure.
	 */
    public boolean loadedResourcesAreSecure() {
    	return m_loadedResourcesAreSecure;
    }
    
    /**
	 * Get the current WebView certificate for the currently
	 * loaded page.
	 */
    public SslCertificate getCertificate() {
    	return m_webView.getCertificate();
    }
    
    /**
	 * Apply new image suppression patterns to the current
	 * WebView.
	 */
    public void apply(ImageSuppressionSitePatterns patterns) {
    	// A null pattern set is ignored and the old one kept. A new set is applied to the cached
    	// URL and the page is reloaded, so images already shown follow it.
    	if (patterns == null) {
    		return;
    	}
    	
    	m_imageSuppression	= patterns;
    	applyImageSuppression(m_url, true);
    }
    
    
    /**
     * Does nothing without a WebView, patterns or a URL. Writes the image setting only when it
     * changes. When images are blocked it clears only the in-memory cache (false excludes disk
     * files), so cached images are not reused. Only apply() asks for a reload; the other callers
     * run before a load starts.
     */
    private void applyImageSuppression(String pageUrl, boolean reload) {
    	if ((m_webView == null) || (m_imageSuppression == null) || (pageUrl == null)) {
    		return;
    	}
    	
    	boolean allowImageLoads	= !m_imageSuppression.blockImages(pageUrl);
    	WebSettings settings	= m_webView.getSettings();
	
    	if (settings.getLoadsImagesAutomatically() != allowImageLoads) {
    		settings.setLoadsImagesAutomatically(allowImageLoads);
    	}
    	
    	if (!allowImageLoads) {
    		m_webView.clearCache(false);
    	}
    	
    	if (reload) {
    		m_webView.reload();
    	}
    }
}
