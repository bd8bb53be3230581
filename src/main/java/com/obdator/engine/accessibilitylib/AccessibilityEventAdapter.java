package com.obdator.engine.accessibilitylib;

import android.view.accessibility.AccessibilityEvent;

/**
 * The parts of an AccessibilityEvent that the AccessibilityEventHandler reads.
 */
public class AccessibilityEventAdapter {

    private final AccessibilityEvent mEvent;

    public AccessibilityEventAdapter(AccessibilityEvent event) {
        mEvent = event;
    }

    /**
     * @return one of the AccessibilityEvent.TYPE_ constants.
     */
    public int getEventType() {
        return mEvent.getEventType();
    }

    /**
     * @return the id of the accessibility action that caused the event, or 0 for none.
     */
    public int getAction() {
        return mEvent.getAction();
    }

    /**
     * @return the package the event came from, or null.
     */
    public String getPackageName() {
        CharSequence packageName = mEvent.getPackageName();
        return (packageName != null ? packageName.toString() : null);
    }

    /**
     * @return the class of the event's source (for a window state change, the activity), or null.
     */
    public String getClassName() {
        CharSequence className = mEvent.getClassName();
        return (className != null ? className.toString() : null);
    }
}
