/*
 * Defines the callbacks a component needs to receive accessibility events from a hosting service,
 * between its register and unregister calls.
 */
package com.lorrelix.dzzz.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public interface AccessibilityClient {

    public void onUnregister();

    public void onRegister(AccessibilityService accessibilityService);

    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent);
}
