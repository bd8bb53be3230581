package com.obdator.engine.accessibilitylib;

/**
 * Objects of this type are registered with AccessibilityEventListeners to hear what the
 * accessibility service sees.
 */
public interface IAccessibilityEventListener {

    /**
     * Called when the accessibility service is connected.
     */
    void onAccessibilityServiceConnected();

    /**
     * Called when the accessibility service goes away; no more events come until it is back.
     */
    void onAccessibilityServiceDisconnected();

    /**
     * Called when a new URL shows in the address bar of an app's active window. Every listener gets
     * every URL and decides by the package whether it is its browser's.
     * @param url the sanitized URL (UrlChecker.getSanitizedUrl)
     * @param packageName the package of the window, never null
     * @param className the class of the event's source, or null
     */
    void onAccessibilityBrowserEvent(String url, String packageName, String className);

    /**
     * Called when another activity or app comes to the top.
     * @param packageName the package of the new top window, never null
     * @param className its class (usually the activity), or null
     */
    void onAccessibilityTopPackageChanged(String packageName, String className);
}
