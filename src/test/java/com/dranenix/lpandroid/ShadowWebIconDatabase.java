package com.dranenix.lpandroid;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider to hand out the icon database; the platform's has done
 * nothing since the database was deprecated, and this one does nothing either.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	static final WebIconDatabase none = new WebIconDatabase() {
		public void open(String path) {
		}
		public void close() {
		}
		public void removeAllIcons() {
		}
		public void requestIconForPageUrl(String url, IconListener listener) {
		}
		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
		}
		public void retainIconForPageUrl(String url) {
		}
		public void releaseIconForPageUrl(String url) {
		}
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return none;
	}
}
