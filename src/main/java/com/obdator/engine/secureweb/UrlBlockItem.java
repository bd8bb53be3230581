/*
 * Holds one block-list entry: a URL or '*' pattern and whether its whole domain is blocked. The
 * entry converts to and from a JSON object with the keys url and blockDomain.
 */
package com.obdator.engine.secureweb;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlBlockItem {
	private boolean m_blockDomain = false;
	private String m_url;

	/**
	 * Lowercases url and leaves blockDomain false, so a null url throws NullPointerException.
	 */
	protected UrlBlockItem(String url) {
		m_url = url.toLowerCase();
	}

	/**
	 * A domain entry without '*' keeps only the text before its first '/', so "Example.com/page"
	 * becomes "example.com". A wildcard entry keeps its path and is only lowercased.
	 */
	protected UrlBlockItem(String url, boolean blockDomain) {

		if (!url.contains("*")) {
			if (blockDomain) {
				if (url.contains("/")) {
					url = url.substring(0, url.indexOf("/")).toLowerCase();
					m_url = url;
				} else {
					m_url = url.toLowerCase();
				}
			} else {
				m_url = url.toLowerCase();
			}
		} else {
			m_url = url.toLowerCase();
		}

		m_blockDomain = blockDomain;
	}

	protected UrlBlockItem(JSONObject object) throws JSONException {
		fromJSON(object);
	}

	public String getUrl() {
		return m_url;
	}

	public boolean getBlockDomain() {
		return m_blockDomain;
	}

	/**
	 * A missing "url" throws, so the list skips the item. A missing "blockDomain" means false.
	 * The url is kept exactly as written, without lowercasing.
	 */
	protected synchronized void fromJSON(JSONObject o) throws JSONException {
		// With a null object, both fields keep their current values.
		if (o != null) {
			try {
				m_url = o.getString("url");
				try {
					m_blockDomain = o.getBoolean("blockDomain");
				} catch (JSONException e) {
					m_blockDomain = false;
				}
			} catch (JSONException e) {
				Log.e("fromJSON - JSONException: ", e);
				throw e;
			}
		}
	}

	/**
	 * Returns null if a put fails.
	 */
	protected synchronized JSONObject toJSON() {
		try {
			JSONObject object = new JSONObject();
			object.put("url", m_url);
			object.put("blockDomain", m_blockDomain);
			return object;
		} catch (JSONException e) {
			Log.e("toJSON - JSONException: ", e);
		}
		return null;
	}
}
