package com.obdator.engine.secureweb;

/**
 * Interface listener for SecureWeb events. An instance of this interface can be added to
 * the list of SecureWeb listeners by calling
 * {@link SecureWebBrowsing#addListener(SecureWebBrowsingListener)}.
 *
 */
public interface SecureWebBrowsingListener {

	/**
	 * A custom browser can call {@link SecureWebBrowsing#addListener(SecureWebBrowsingListener)}
	 * and add this listeners callback to its internal listeners list. This callback is called with
	 * <i>url</i> and its current <i>state</i> after the risk index has been received.
	 * <br/><br/>
	 * @param url the URL that was classified
	 * @param state the UrlClassificationEnum classification for <i>url</i>
	 * @return true if the browser should block the URL
	 * @return false if the browser should NOT block the URL
	 */
	public boolean urlClassified(String url, UrlClassificationEnum state, UrlCategory[] categories, int secureWebRiskIndex);

	/**
	 * Called after <i>url</i> has been blocked.
	 * @param url - get URL blocked
	 * @param state - this is the state - Blacklisted/Malware/Blocked
	 */
	public void urlBlocked(String url, UrlClassificationEnum state);

	/**
	 * Called before <i>url</i> will be blocked.
	 * @param url - get URL blocked
	 * @param state - this is the state - Blacklisted/Malware/Blocked
	 * @return true if listener should block the URL
	 * @return false if listener should NOT block the URL
	 */
	public boolean urlWillBlock(String url, UrlClassificationEnum state);
}
