/*
 * Tracks which app package last changed a window's state and broadcasts a notice only when that
 * package differs from the last one seen. The hosting service hands itself over in onRegister, and
 * that reference sends the broadcast. After onUnregister the package is still tracked, but nothing
 * is sent. The static helpers ask the hosting service, by broadcast, to add or drop this client by
 * its class name.
 */
package com.lorrelix.dzzz.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.lorrelix.dzzz.log.NoopLog;

public class AppDetectClient implements AccessibilityClient {

    private String currentPackage = null;
    private AccessibilityService service;

    /**
     * Returns true only for a non-null package that differs from the stored one. A null or a
     * repeat of the same package leaves the state as it is and returns false, so no duplicate
     * notices go out.
     */
    private boolean updateCurrentPackage(String pkg) {
        boolean updated = false;
        if (pkg != null && !pkg.equals(currentPackage)) {
            currentPackage = pkg;
            updated = true;
        }
        return updated;
    }

    public static void sendRegisterBroadcast(Context context) {
        Intent intent = new Intent("com.lorrelix.dzzz.accessibility.ACTION_REGISTER_CLIENT");
        intent.putExtra("client_class", AppDetectClient.class.getName());
        context.sendBroadcast(intent);
    }

    public static void sendUnregisterBroadcast(Context context) {
        Intent intent = new Intent("com.lorrelix.dzzz.accessibility.ACTION_UNREGISTER_CLIENT");
        intent.putExtra("client_class", AppDetectClient.class.getName());
        context.sendBroadcast(intent);
    }

    private void broadcastCurrentApp(String pkg) {
        Intent intent = new Intent("com.lorrelix.dzzz.accessibility.CURRENT_APP_CHANGED");
        intent.putExtra("curr_app", pkg);
        if (this.service != null) {
            this.service.sendBroadcast(intent);
        }
    }

    @Override
    public void onUnregister() {
        this.service = null;
        NoopLog.warn("AppDetectClient", "onUnRegister()");
    }

    @Override
    public void onRegister(AccessibilityService accessibilityService) {
        NoopLog.warn("AppDetectClient", "onRegister()");
        this.service = accessibilityService;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        NoopLog.warn("AppDetectClient", "onAccessibilityEvent()， type: " + accessibilityEvent.getEventType() + " pkg: " + accessibilityEvent.getPackageName());
        // Only window state changes count as a switch of app; other event types are only logged.
        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            String pkg = (String) accessibilityEvent.getPackageName();
            if (updateCurrentPackage(pkg)) {
                broadcastCurrentApp(pkg);
            }
        }
    }
}
