package com.lorrelix.dzzz.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Callbacks that MyAccessibilityService makes on each registered client.
 */
public interface AccessibilityClient {

    public void onUnregister();

    /**
     * Gets the service used for broadcasts until onUnregister.
     */
    public void onRegister2(AccessibilityService AccessibilityService);

    public void onAccessibilityEvent2(AccessibilityEvent AccessibilityEvent);
}
