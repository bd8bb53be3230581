/*
 * Forwards Android accessibility events to an AccessibilityEventHandler. Each non-null event is
 * wrapped in an AccessibilityEventAdapter and passed along with this service, which also acts as
 * the root retriever. The connect and destroy callbacks notify AccessibilityEventListeners.
 */
package com.obdator.engine.accessibilitylib;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessibility service that forwards accessibility events to an AccessibilityEventHandler.
 */
public class WrAccessibilityService extends AccessibilityService implements IAccessibilityRootRetriever {

    /**
     * Created once per service instance in the constructor and cleared in onDestroy.
     */
    private AccessibilityEventHandler mAccessibilityEventHandler;

    public WrAccessibilityService() {
        mAccessibilityEventHandler = getHandler();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null) {
            // Passes this service as the IAccessibilityRootRetriever, so the handler can fetch the
            // active window root through getRootInActiveWindowAdapter.
            mAccessibilityEventHandler.onAccessibilityEvent(new AccessibilityEventAdapter(event), this);
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Log.d(WrAccessibilityService.class.getSimpleName(), "*** ACCESSIBILITY SERVICE CONNECTED ***");
        AccessibilityEventListeners.tellListenerAboutAccessibilityServiceConnected();
    }

    // For a description of these actions, see the javadoc for AccessibilityNodeInfo.AccessibilityAction.
    private AccessibilityEventHandler getHandler() {
        // The handler gets two action suppliers, each a method reference to that action's getId,
        // in this order: clear selection, then accessibility focus.
        List<IAccessibilityAction> actions = new ArrayList<>();
        actions.add(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_SELECTION::getId);
        actions.add(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS::getId);
        return new AccessibilityEventHandler(actions);
    }

    @Override
    public void onDestroy() {
        // The handler is released before listeners hear of the disconnect.
        mAccessibilityEventHandler = null;
        AccessibilityEventListeners.tellListenerAboutAccessibilityServiceDisconnected();
    }


    @Override
    public IAccessibilityNodeInfoAdapter getRootInActiveWindowAdapter() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // Yields null instead of an adapter when there is no active window root, so callers must
        // check for null.
        return (root != null ? new AccessibilityNodeInfoAdapter(root) : null);
    }

}
