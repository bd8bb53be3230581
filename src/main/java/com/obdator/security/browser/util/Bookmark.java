package com.obdator.security.browser.util;

import android.net.Uri;

/**
 * The stock browser's bookmarks provider, which importStockBookmarks reads. The value is that of
 * android.provider.Browser.BOOKMARKS_URI, written out because that field left the SDK at API 23
 * (engine.secureweblib.BrowserReflection reflects it only up to API 22 and is package-private).
 */
public class Bookmark
{
	public static final Uri URI = Uri.parse("content://browser/bookmarks");

	private Bookmark()
	{
	}
}
