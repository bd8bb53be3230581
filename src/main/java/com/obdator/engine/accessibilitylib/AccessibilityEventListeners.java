package com.obdator.engine.accessibilitylib;

import com.obdator.engine.common.Logging;

import java.util.ArrayList;

/**
 * Process-wide registry of accessibility listeners held in static state; every access locks on
 * m_listeners.
 */
public class AccessibilityEventListeners {

    /**
     * Callbacks run while this lock is held, so other threads calling addListener or removeListener
     * block until the dispatch finishes.
     */
    private static final ArrayList<IAccessibilityEventListener> m_listeners = new ArrayList<IAccessibilityEventListener>();

    /**
     * Add a listener that will be told what the accessibility service sees. Duplicates (by
     * equals()) are ignored.
     * @param listener the listener being added to the list of listeners.
     */
    public static void addListener(IAccessibilityEventListener listener) {
        synchronized (m_listeners) {
            if (m_listeners.indexOf(listener) < 0)
                m_listeners.add(listener);
        }
    }

    /**
     * Remove a listener; removing one that is not registered does nothing.
     * @param listener the listener being removed from the list of listeners.
     */
    public static void removeListener(IAccessibilityEventListener listener) {
        synchronized (m_listeners) {
            m_listeners.remove(listener);
        }
    }

    /**
     * Told by WrAccessibilityService.onServiceConnected; same dispatch rule as the disconnect below.
     */
    protected static void tellListenerAboutAccessibilityServiceConnected() {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); ++i) {
                try {
                    m_listeners.get(i).onAccessibilityServiceConnected();
                } catch (Exception e) {
                    Logging.e("Bad accessibility listener encountered", e);
                    m_listeners.remove(i--);
                }
            }
        }
    }

    /**
     * Any Exception from a callback unregisters that listener for good, while the rest still get
     * the event; the i-- keeps the next listener from being skipped.
     */
    protected static void tellListenerAboutAccessibilityServiceDisconnected() {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); ++i) {
                try {
                    m_listeners.get(i).onAccessibilityServiceDisconnected();
                } catch (Exception e) {
                    Logging.e("Bad accessibility listener encountered", e);
                    m_listeners.remove(i--);
                }
            }
        }
    }

    /**
     * @param url the sanitized URL seen in the address bar
     * @param packageName the package of the window it was seen in
     * @param className the class of the event's source
     */
    protected static void tellListenerAboutAccessibilityBrowserEvent(String url, String packageName, String className) {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); ++i) {
                try {
                    m_listeners.get(i).onAccessibilityBrowserEvent(url, packageName, className);
                } catch (Exception e) {
                    Logging.e("Bad accessibility listener encountered", e);
                    m_listeners.remove(i--);
                }
            }
        }
    }

    /**
     * @param packageName the package of the new top window
     * @param className its class
     */
    protected static void tellListenerAboutAccessibilityTopPackageChanged(String packageName, String className) {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); ++i) {
                try {
                    m_listeners.get(i).onAccessibilityTopPackageChanged(packageName, className);
                } catch (Exception e) {
                    Logging.e("Bad accessibility listener encountered", e);
                    m_listeners.remove(i--);
                }
            }
        }
    }
}
