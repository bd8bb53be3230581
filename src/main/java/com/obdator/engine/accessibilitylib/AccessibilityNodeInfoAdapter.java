/*
 * Wraps a live AccessibilityNodeInfo behind IAccessibilityNodeInfoAdapter so
 * AccessibilityEventHandler's breadth-first search can walk the real node tree, each getChild call
 * wrapping the child node in a new adapter.
 */
package com.obdator.engine.accessibilitylib;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * IAccessibilityNodeInfoAdapter over a real AccessibilityNodeInfo.
 */
public class AccessibilityNodeInfoAdapter implements IAccessibilityNodeInfoAdapter {

    private final AccessibilityNodeInfo mNode;

    public AccessibilityNodeInfoAdapter(AccessibilityNodeInfo node) {
        mNode = node;
    }

    @Override
    public String getPackageName() {
        CharSequence packageName = mNode.getPackageName();
        return (packageName != null ? packageName.toString() : null);
    }

    @Override
    public String getText() {
        CharSequence text = mNode.getText();
        return (text != null ? text.toString() : null);
    }

    @Override
    public boolean isEditable() {
        return mNode.isEditable();
    }

    @Override
    public int getChildCount() {
        return mNode.getChildCount();
    }

    @Override
    public IAccessibilityNodeInfoAdapter getChild(int index) {
        AccessibilityNodeInfo child = mNode.getChild(index);
        // A child that is no longer there stays null rather than being wrapped, so the null check
        // in findUrl skips it instead of queuing an adapter over nothing.
        return (child != null ? new AccessibilityNodeInfoAdapter(child) : null);
    }
}
