package com.obdator.engine.accessibilitylib;

/**
 * Gives the AccessibilityEventHandler the node tree of the active window without tying it to the
 * AccessibilityService.
 */
public interface IAccessibilityRootRetriever {

    /**
     * @return the root node of the active window, or null when there is none.
     */
    IAccessibilityNodeInfoAdapter getRootInActiveWindowAdapter();
}
