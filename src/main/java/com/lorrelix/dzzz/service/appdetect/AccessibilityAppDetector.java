/*
 * Reports the foreground app through broadcasts sent by the app's accessibility side. start stores
 * the callback, registers a receiver for the current-app action and asks AppDetectClient to begin
 * sending. stop reverses those steps and drops the callback. The registered flag lets either call
 * repeat without registering or unregistering the receiver twice.
 */
package com.lorrelix.dzzz.service.appdetect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.lorrelix.dzzz.accessibility.AppDetectClient;
import com.lorrelix.dzzz.log.DozeLog;

public class AccessibilityAppDetector implements AppDetector {

    private final Context context;

    /**
     * Package-private so AccessibilityAppReceiver can read it at delivery time; null once stopped,
     * which turns incoming broadcasts into no-ops.
     */
    AppDetectorCallback callback;

    private boolean registered;

    private BroadcastReceiver appReceiver = new AccessibilityAppReceiver(this);

    public AccessibilityAppDetector(Context context) {
        this.context = context;
    }

    private void registerReceiver() {
        if(!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter("com.lorrelix.dzzz.accessibility.CURRENT_APP_CHANGED");
            // From API 33 on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within
            // this app.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(appReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(appReceiver, filter);
            }
        }
    }

    private void unregisterReceiver() {
        if(registered) {
            registered = false;
            context.unregisterReceiver(appReceiver);
        }
    }

    @Override
    public void stop() {
        DozeLog.debug("AcsbltyAppDetector", "stop()");
        AppDetectClient.sendUnregisterBroadcast(context);
        unregisterReceiver();
        callback = null;
    }

    @Override
    public void start(AppDetectorCallback callback) {
        DozeLog.debug("AcsbltyAppDetector", "start()");
        // Set before the receiver is registered, so the first broadcast already has a callback to
        // reach.
        this.callback = callback;
        registerReceiver();
        AppDetectClient.sendRegisterBroadcast(context);
    }
}
