/*
 * Chooses between the accessibility-based detector and the polling detector and keeps that choice
 * current while running. start picks one, starts it with the caller's callback, then listens for
 * the accessibility-state broadcast so MainAppReceiver can swap detectors mid-run. The active
 * detector and the callback sit in package-private fields shared with that receiver, and stop
 * halts the active detector and drops the listener.
 */
package com.lorrelix.dzzz.service.appdetect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.lorrelix.dzzz.accessibility.MyAccessibilityService;
import com.lorrelix.dzzz.log.NoopLog;

public class MainAppDetector implements AppDetector {
    private final Context context;

    /**
     * Active delegate; null until the first start.
     */
    AppDetector detector;

    AppDetectorCallback callback;

    private boolean registered;

    private BroadcastReceiver receiver = new MainAppReceiver(this);

    public MainAppDetector(Context context) {
        this.context = context;
    }

    private void registerReceiver() {
        if(!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter("com.lorrelix.dzzz.ACTION_ACCESIBILITY_STATE_CHANGED");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    private void unregisterReceiver() {
        if(registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }

    // Uses the accessibility service when it is enabled, otherwise polls on a timer.
    final AppDetector chooseDetector() {
        // Returns a fresh instance on every call, so callers compare classes rather than
        // references to tell whether the choice changed.
        return MyAccessibilityService.isServiceEnabled(context)
                ? new AccessibilityAppDetector(context) : new TimerAppDetector(context);
    }

    @Override
    public void stop() {
        NoopLog.warn("MainAppDetector", "stop()");
        // Only start registers the receiver, and it sets detector first, so a null detector means
        // there is nothing to tear down.
        if(detector != null) {
            detector.stop();
            unregisterReceiver();
        }
    }

    @Override
    public void start(AppDetectorCallback callback) {
        NoopLog.warn("MainAppDetector", "start(), callback: " + callback);
        this.callback = callback;
        detector = chooseDetector();
        detector.start(callback);
        registerReceiver();
    }
}
