package com.obdator.engine.accessibilitylib;

import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;

/**
 * Turns accessibility events into browser URLs for the AccessibilityEventListeners. For each event
 * it reads the address bar of the event's window: the first editable node, breadth-first, whose
 * text UrlChecker.getSanitizedUrl accepts as a URL. Breadth-first because the address bar sits in
 * the toolbar near the root, while text fields of the page itself are nested deeper.
 */
public class AccessibilityEventHandler {

    /**
     * Events caused by these actions (moving accessibility focus, clearing a selection) come from a
     * screen reader's navigation, not from a page load, so they are skipped.
     */
    private final List<IAccessibilityAction> mIgnoredActions;

    private String mTopPackageName;
    private String mTopClassName;

    /**
     * The last URL told, and the package it was seen in: window content changes arrive many times
     * per page, and each listener starts a check for each URL it is told.
     */
    private String mLastUrl;
    private String mLastUrlPackageName;

    public AccessibilityEventHandler(List<IAccessibilityAction> ignoredActions) {
        mIgnoredActions = ignoredActions;
    }

    public void onAccessibilityEvent(AccessibilityEventAdapter event, IAccessibilityRootRetriever rootRetriever) {
        String packageName = event.getPackageName();
        // Listeners compare the package name, so an event without one tells nothing.
        if (packageName == null || isCausedByIgnoredAction(event.getAction())) {
            return;
        }
        String className = event.getClassName();

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && (!packageName.equals(mTopPackageName) || !Objects.equals(className, mTopClassName))) {
            mTopPackageName = packageName;
            mTopClassName = className;
            AccessibilityEventListeners.tellListenerAboutAccessibilityTopPackageChanged(packageName, className);
        }

        IAccessibilityNodeInfoAdapter root = rootRetriever.getRootInActiveWindowAdapter();
        // The active window may already be another app's (a keyboard, a dialog); its text is not
        // the URL of the event's package.
        if (root == null || !packageName.equals(root.getPackageName())) {
            return;
        }

        String url = findUrl(root);
        if (url.isEmpty() || (url.equals(mLastUrl) && packageName.equals(mLastUrlPackageName))) {
            return;
        }
        mLastUrl = url;
        mLastUrlPackageName = packageName;
        AccessibilityEventListeners.tellListenerAboutAccessibilityBrowserEvent(url, packageName, className);
    }

    private boolean isCausedByIgnoredAction(int action) {
        for (IAccessibilityAction ignoredAction : mIgnoredActions) {
            if (ignoredAction.getId() == action) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the sanitized URL of the address bar, or "" when the window shows none.
     */
    private static String findUrl(IAccessibilityNodeInfoAdapter root) {
        ArrayDeque<IAccessibilityNodeInfoAdapter> nodes = new ArrayDeque<>();
        nodes.add(root);
        while (!nodes.isEmpty()) {
            IAccessibilityNodeInfoAdapter node = nodes.removeFirst();
            if (node.isEditable()) {
                String url = UrlChecker.getSanitizedUrl(node.getText());
                if (!url.isEmpty()) {
                    return url;
                }
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                IAccessibilityNodeInfoAdapter child = node.getChild(i);
                if (child != null) {
                    nodes.addLast(child);
                }
            }
        }
        return "";
    }
}
