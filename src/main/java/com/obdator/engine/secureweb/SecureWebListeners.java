/*
 * Keeps one process-wide, ordered list of SecureWebBrowsingListener objects and passes block and
 * classification events to them. Every read and change of the list synchronizes on the list
 * itself, so callbacks run while that lock is held. A listener that throws is logged and dropped
 * from the list. The loop index then steps back so the listener that moved into its slot is still
 * called.
 */
package com.obdator.engine.secureweb;

import java.util.ArrayList;

/**
 * <b>INTERNAL USE ONLY</b>
 *
 */
final class SecureWebListeners {

	private static final ArrayList<SecureWebBrowsingListener> m_listeners = new ArrayList<SecureWebBrowsingListener>();

	private SecureWebListeners() { }

	/**
	 * Ignores null and any listener already in the list, as judged by equals, so a listener keeps
	 * the position of its first add.
	 */
	public static void addListener(SecureWebBrowsingListener listener) {
		synchronized (m_listeners) {
			if (listener != null && m_listeners.indexOf(listener) < 0)
				m_listeners.add(listener);
		}
	}

	public static void removeListener(SecureWebBrowsingListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	/**
	 * Returns false as soon as one listener answers false, and later listeners are not asked. With
	 * no listeners, or when only throwing listeners remain, it returns true.
	 */
	protected static boolean tellListenersAboutUrlWillBlock(String url, UrlClassificationEnum cls) {
		boolean keepBlocking = true;
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					boolean shouldBlock = m_listeners.get(i).urlWillBlock(url, cls);
					if (!shouldBlock) {
						keepBlocking = false;
						break;
					}
				}
				catch (Exception e) {
					Log.e("Bad secure web browsing listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}
		}

		return keepBlocking;
	}

	protected static void tellListenersAboutUrlBlock(String url, UrlClassificationEnum cls) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).urlBlocked(url, cls);
				}
				catch (Exception e) {
					Log.e("Bad secure web browsing listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Asks the listeners in order. After one answers false, the && skips the call for every later
	 * listener, so the result stays false. For example, answers true then false give false, and a
	 * third listener is never called. A throwing listener leaves the current answer as it was.
	 */
	protected static boolean tellListenersAboutUrlClassification(String url, UrlClassificationEnum cls, UrlCategory[] categories, int secureWebRiskIndex) {
		boolean keepBlocking = true;
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					boolean shouldBlock = keepBlocking && m_listeners.get(i).urlClassified(url, cls, categories, secureWebRiskIndex);
					if (shouldBlock)
						keepBlocking = true;
					else
						keepBlocking = false;
				}
				catch (Exception e) {
					Log.e("Bad secure web browsing listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}
		}

		return keepBlocking;
	}


}
