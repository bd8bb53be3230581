/*
 * Keeps the persistent block list of URLs and domains in static lists, loaded lazily from a
 * private app file holding {"array":[...]}. Each entry point first calls checkBlockListLoaded,
 * which records the context that load and save use to reach the file. Lookups go through indexOf,
 * which strips the scheme, splits off the host and hands both to isUrlMatched. Each add, remove or
 * clear that changes the list writes the whole list back through save.
 */
package com.obdator.engine.secureweb;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>INTERNAL USE ONLY</b>
 *
 */
public class UrlBlockList {
	/**
	 * Holds the last context passed in. load and save open the file through it, so one of the
	 * public methods must have run first.
	 */
	private static Context m_context;
	/**
	 * Stays null until the first load, and that null is what triggers loading.
	 */
	private static ArrayList<UrlBlockItem> m_list;
	/**
	 * Holds entries containing '*'. An item read from the file lands both here and in m_list.
	 */
	private static ArrayList<UrlBlockItem> m_wildcardList;

	private static final String FILE_NAME = "UrlBlockList";

	private UrlBlockList() { }

	/**
	 * Replaces the stored context on every call but loads only once per process.
	 */
	private static void checkBlockListLoaded(Context context) {
		m_context = context;
		if (m_list == null)
			load();
	}

	/**
	 * Returns true only when a new main-list entry was added and saved, and a null or empty url
	 * adds nothing. A url without '*' goes through SecureWebBrowsing.normalizeUrl and then loses
	 * one trailing '/'.
	 */
	public static synchronized boolean add(Context context, String url,
			boolean blockDomain) {
		checkBlockListLoaded(context);

		boolean didAdd = false;

		if (url != null && url.length() > 0) {
			if (url.contains("*")) {
				m_wildcardList.add(new UrlBlockItem(url, blockDomain));
			} else {
				url = SecureWebBrowsing.normalizeUrl(url);
				if (url.charAt(url.length() - 1) == '/') {
					url = url.substring(0, url.length() - 1);
				}
				Log.d("adding " + url + " to block list - block domain: "
						+ blockDomain);
			}

			// The duplicate check uses indexOf, which also matches domain entries. So with a
			// domain entry example.com stored, adding mail.example.com/x adds nothing and returns
			// false.
			if (indexOf(context, url) < 0) {
				m_list.add(new UrlBlockItem(url, blockDomain));
				didAdd = true;
				save();
			}
		}
		return didAdd;
	}

	/**
	 * Looks up the raw url first, then its normalized form. On a hit it removes that main-list
	 * index, removes the first wildcard entry equal to url ignoring case, and saves. Because
	 * indexOf matches domain entries, removing mail.example.com/x can delete a stored example.com
	 * domain entry.
	 */
	public static synchronized void remove(Context context, String url) {
		checkBlockListLoaded(context);

		int loc = indexOf(context, url);
		if (loc < 0) {
			loc = indexOf(context, SecureWebBrowsing.normalizeUrl(url));
		}

		if (loc >= 0) {
			m_list.remove(loc);
			for (int j = 0; j < m_wildcardList.size(); j++) {
				if (m_wildcardList.get(j).getUrl().equalsIgnoreCase(url)) {
					m_wildcardList.remove(j);
					break;
				}
			}
			save();
		}
	}

	private static synchronized int isUrlMatched(Context context,
			String urlWithDomain, String url) {
		int result = -1;
		// Only non-wildcard items are checked. A domain item matches as an ignored domain does
		// (UrlIgnoreList.isSameOrSubdomain), so example.com matches mail.example.com but not
		// myexample.com. Other items need an exact match, ignoring case and one trailing '/'.
		for (int j = 0; j < m_list.size(); j++) {
			UrlBlockItem item = m_list.get(j);
			if (!item.getUrl().contains("*")) {
				if (item.getBlockDomain()) {
					if (UrlIgnoreList.isSameOrSubdomain(urlWithDomain, item.getUrl())) {
						result = j;
						break;
					}
				} else {
					if (item.getUrl().compareToIgnoreCase(url) == 0
							|| url.compareToIgnoreCase(item.getUrl() + "/") == 0) {
						result = j;
						break;
					}
				}
			}
		}
		return result;
	}

	private static int isWildcardMatch(Context context, String url) {
		int result = -1;

		return result;
	}

	/**
	 * Returns the main-list index of the first matching entry, or -1. A url containing '*' is
	 * compared whole against each entry, ignoring case.
	 */
	public static synchronized int indexOf(Context context, String url) {
		int result = -1;
		checkBlockListLoaded(context);

		if (url.contains("*")) {
			for (int j = 0; j < m_list.size(); j++) {
				String candidateUrl = url;
				UrlBlockItem item = m_list.get(j);

				if (item.getBlockDomain()) {
					int start = url.indexOf("://");

					if (start != -1) {
						candidateUrl = url.substring(start + 3);
					}

					int end = candidateUrl.indexOf('/');

					if (end != -1)
						candidateUrl = candidateUrl.substring(0, end);

					if (candidateUrl.startsWith("www."))
						candidateUrl = candidateUrl.substring(4);
				}

				if (item.getUrl().equalsIgnoreCase(candidateUrl)) {
					result = j;
					break;
				}
			}
			return result;
		}

		result = isWildcardMatch(context, url);
		if (result != -1)
			return result;

		if (url.contains("http")) {
			int start = url.indexOf("://");
			if (start != -1)
				url = url.substring(start + 3);
		}

		String urlDomain = url;
		if (url.contains("/")) {
			int end = url.indexOf("/");
			urlDomain = url.substring(0, end);
		}

		result = isUrlMatched(context, urlDomain, url);
		if (result != -1)
			return result;

		return result;
	}

	public static synchronized int size(Context context) {
		checkBlockListLoaded(context);
		return m_list.size();
	}

	/**
	 * An out-of-range location throws IndexOutOfBoundsException, as ArrayList.get does.
	 */
	public static synchronized UrlBlockItem get(Context context, int location) {
		checkBlockListLoaded(context);
		return m_list.get(location);
	}

	/**
	 * Empties only the main list and saves it. The wildcard list keeps its items until the next
	 * load.
	 */
	public static synchronized void clear(Context context) {

		checkBlockListLoaded(context);

		m_list.clear();

		save();
	}

	/**
	 * Reads the whole file into one buffer sized by available(). Items that fail to parse are
	 * logged and skipped. A missing file, or a root that is not a JSON object with "array", leaves
	 * the lists as they were, empty on a first load.
	 */
	private static synchronized void load() {
		if (m_list == null) {
			m_list = new ArrayList<UrlBlockItem>();
			m_wildcardList = new ArrayList<UrlBlockItem>();
		}

		try {
			FileInputStream fis = m_context.openFileInput(FILE_NAME);
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
			String arrayString = new String(buf);

			try {
				JSONArray array = (new JSONObject(arrayString))
						.getJSONArray("array");
				for (int j = 0; j < array.length(); j++) {
					try {
						JSONObject o = array.getJSONObject(j);

						UrlBlockItem item = new UrlBlockItem(o);
						m_list.add(item);

						if (item.getUrl().contains("*")) {
							m_wildcardList.add(item);
						}
					} catch (JSONException e) {
						Log.e("Corrupt item found in " + FILE_NAME + " array", e);
					}
				}
			} catch (JSONException e) {
				Log.e("Corrupt Block list found, try old style", e);
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("IOException loading Block list", e);
		}

	}

	/**
	 * Rewrites the whole file from m_list. Failures are only logged, so memory and file can then
	 * differ.
	 */
	protected synchronized static void save() {
		JSONArray array = new JSONArray();
		for (int j = 0; j < m_list.size(); j++)
			array.put(m_list.get(j).toJSON());
		JSONObject root = new JSONObject();
		try {
			root.put("array", array);
		} catch (JSONException e) {
			Log.e("JSONException: ", e);
		}

		try {
			FileOutputStream fos = m_context.openFileOutput(FILE_NAME,
					Context.MODE_PRIVATE);
			fos.write(root.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException writing " + FILE_NAME, e);
		} catch (IOException e) {
			Log.e("IOException writing " + FILE_NAME, e);
		}
	}

	/**
	 * Returns false if any domain entry's url ends with domain, so an entry mail.example.com
	 * blocks ignoring example.com. It also returns false if any other entry equals domain ignoring
	 * case, with or without one trailing '/'.
	 */
	protected static boolean canDomainBeIgnored(Context context, String domain) {
		checkBlockListLoaded(context);

		boolean canBeIgnored = true;
		for (int j = 0; j < m_list.size(); j++) {
			UrlBlockItem item = m_list.get(j);
			if (item.getBlockDomain()) {
				if (item.getUrl().endsWith(domain)) {
					canBeIgnored = false;
					break;
				}
			} else {
				if (item.getUrl().compareToIgnoreCase(domain) == 0
						|| domain
								.compareToIgnoreCase(item.getUrl() + "/") == 0) {
					canBeIgnored = false;
					break;
				}
			}
		}
		return canBeIgnored;
	}

	/**
	 * Checks every entry, whether or not it is a domain entry. An entry blocks ignoring when it
	 * equals url ignoring case, or when url equals the entry plus '/'.
	 */
	protected static boolean canUrlBeIgnored(Context context, String url) {

		checkBlockListLoaded(context);

		boolean canBeIgnored = true;
		for (int j = 0; j < m_list.size(); j++) {
			UrlBlockItem item = m_list.get(j);
			if (item.getUrl().compareToIgnoreCase(url) == 0
					|| url.compareToIgnoreCase(item.getUrl() + "/") == 0) {
				canBeIgnored = false;
				break;
			}
		}
		return canBeIgnored;
	}
}
