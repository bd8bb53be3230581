package com.obdator.engine.accessibilitylib;

/**
 * One accessibility action, known by its id (AccessibilityNodeInfo.AccessibilityAction::getId).
 */
public interface IAccessibilityAction {

    int getId();
}
