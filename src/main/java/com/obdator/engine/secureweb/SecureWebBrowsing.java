package com.obdator.engine.secureweb;

import android.content.Context;
import android.os.Handler;

import com.obdator.engine.secureweblib.SecureWebPrefs;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class that controls blocking a URL and canceling blocking on a specific URL. It also
 * controls setting the block page URL (the page shown when a URL is blocked).
 * It can also obtain whether the last page blocked came from SecureWeb results.
 */
public final class SecureWebBrowsing {

	/**
	 * This is one process-wide static flag with no locking, so the last write wins.
	 */
	private static boolean m_blockFromSecureWeb;

	private SecureWebBrowsing() { }

	/**
	 * Normalizes a URL.
	 * @param url the URL to normalize
	 * @return the normalized URL
	 */
	public static String normalizeUrl(String url) {
		return SecureWebPrefs.normalizeUrl(url);
	}

	/**
	 * Gets the block page URL, as set using {@link #setBlockPageUrl(Context, String)}.
	 * @param context a valid context
	 * @return the block page URL
	 */
	public static String getBlockPageUrl(Context context) {
		return SecureWebPrefs.getBlockPageUrl(context);
	}

	/**
	 * Sets the URL to use for blocked pages.
	 * @param context a valid context
	 * @param blockPageUrl the new block page URL
	 */
	public static void setBlockPageUrl(Context context, String blockPageUrl) {
		SecureWebPrefs.setBlockPageUrl(context, blockPageUrl);
	}

	/**
	 * Adds <i>listener</i> to the internal list of SecureWeb listeners. The listeners
	 * are called in the order they were added to this list.
	 * @param listener instance to add to the listener list
	 */
	public static void addListener(SecureWebBrowsingListener listener) {
		SecureWebListeners.addListener(listener);
	}

	/**
	 * Removes <i>listener</i> from the internal list of SecureWeb listeners.
	 * @param listener instance to remove from the listener list
	 */
	public static void removeListener(SecureWebBrowsingListener listener) {
		SecureWebListeners.removeListener(listener);
	}

	/**
	 * Blocks URL by redirecting user to block page URL and removing
	 * URL from the browser's history.
	 * @param context a valid context - usually the browser's context
	 * @param url the URL to block - this URL is what gets removed
	 * from the history.
	 */
	public static void blockUrl(Context context, String url) {
		LegacyBrowser.redirectBrowser(context, getBlockPageUrl(context));

		// A block made here always clears the SecureWeb flag, so getWasLastBlockFromSecureWeb
		// returns false until it is set again.
		setWasLastBlockFromSecureWeb(false);

		// A new Handler binds to the calling thread's Looper, so this method must run on a thread
		// that has one, such as the main thread.
		LegacyBrowser.deleteFromHistory(context,new Handler(),url);

	}

	/**
	 * Redirects user to URL and temporarily ignores URL for 30s
	 * @param context a valid context representing the browser
	 * @param url the URL that was blocked and is to be allowed.
	 */
	public static void continueToUrl(Context context, String url) {
		String temporaryIgnore = normalizeUrl(url);
		// This is the 30 second ignore window, in milliseconds.
		long len = (long) 30000.0;
		UrlChecker.addToTemporaryIgnoreList(temporaryIgnore, len);
		if (temporaryIgnore.startsWith("www."))
			UrlChecker.addToTemporaryIgnoreList(temporaryIgnore.substring(4), len);
		else
			UrlChecker.addToTemporaryIgnoreList("www." + temporaryIgnore, len);

		// The redirect comes after the ignore entries exist, so the reloaded page is not caught
		// and blocked again.
		LegacyBrowser.redirectBrowser(context, url);
	}

	/**
	 * Ignores some URL for <i>len</i> milliseconds after normalizing url
	 * using {@link #normalizeUrl(String)}. Both the URL with www and
	 * without www are ignored.
	 * @param context a valid context
	 * @param url URL to ignore
	 * @param len milliseconds to ignore URL
	 */
	public static void temporarilyIgnoreUrl(Context context, String url, long len) {
		String temporaryIgnore = normalizeUrl(url);
		UrlChecker.addToTemporaryIgnoreList(temporaryIgnore, len);
		if (temporaryIgnore.startsWith("www."))
			UrlChecker.addToTemporaryIgnoreList(temporaryIgnore.substring(4), len);
		else
			UrlChecker.addToTemporaryIgnoreList("www." + temporaryIgnore, len);
	}

	/**
	 * Gets whether the last page blocked came from a SecureWeb risk index.
	 * @return whether the last page blocked came from a SecureWeb risk index.
	 */
	public static boolean getWasLastBlockFromSecureWeb() {
		return m_blockFromSecureWeb;
	}

	/**
	 * Package code uses this to record whether the current block came from a SecureWeb result.
	 */
	protected static void setWasLastBlockFromSecureWeb(boolean wasSecureWeb) {
		m_blockFromSecureWeb = wasSecureWeb;
	}

	/**
	 * Finds a URL classification object using the SecureWeb service. To handle
	 * the result call {@link #addListener(SecureWebBrowsingListener)} with a valid
	 * SecureWeb listener.
	 * @param context a valid context
	 * @param originalUrl URL to classify
	 */
	public static void classifyUrl(Context context, String originalUrl) {
		// This returns at once and the result reaches the registered listeners. The new Handler
		// binds to the calling thread's Looper, so that thread needs one.
		LegacyCalls.startSecureWebUrlCheck(context, new Handler(), originalUrl);

	}

	/**
	 * Finds a UrlClassification object using the SecureWeb service. This
	 * method blocks until the URL is classified or until <i>timeout</i>
	 * expires.
	 *
	 *
	 * @param context a valid context
	 * @param originalUrl URL to classify
	 * @param timeout the maximum milliseconds to wait for a classification
	 * @return a URL classification of <i>originalUrl</i>
	 * @throws MalformedURLException
	 */
	public static UrlClassificationEnum classifyUrlSync(Context context, String originalUrl, int timeout)
			throws MalformedURLException {
		// A string with no known protocol throws MalformedURLException here, before any
		// classification is attempted.
		String encodedUrl = new URL(originalUrl).toString();
		return LegacyUrlChecker.classifyUrl(context, encodedUrl, timeout);
	}

}
