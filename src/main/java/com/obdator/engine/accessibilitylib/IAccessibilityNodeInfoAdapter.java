package com.obdator.engine.accessibilitylib;

/**
 * The parts of an AccessibilityNodeInfo that the AccessibilityEventHandler reads to find a
 * browser's address bar.
 */
public interface IAccessibilityNodeInfoAdapter {

    /**
     * @return the package of the window the node is in, or null.
     */
    String getPackageName();

    /**
     * @return the node's text, or null.
     */
    String getText();

    boolean isEditable();

    int getChildCount();

    /**
     * @return the child at the index, or null when it is no longer there.
     */
    IAccessibilityNodeInfoAdapter getChild(int index);
}
