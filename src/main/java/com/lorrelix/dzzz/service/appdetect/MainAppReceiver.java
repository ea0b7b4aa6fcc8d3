/*
 * On each accessibility-state broadcast, re-runs the detector choice and replaces the running
 * detector only when its kind differs. The old detector is stopped before the new one starts with
 * the stored callback.
 */
package com.lorrelix.dzzz.service.appdetect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.NoopLog;

class MainAppReceiver extends BroadcastReceiver {

    final MainAppDetector detector;

    MainAppReceiver(MainAppDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppDetector newDetector = detector.chooseDetector();
        NoopLog.warn("MainAppDetector", "AccessibilityStateChanged, " + "oldDetector: " + detector.detector.getClass()
                     + " new: " + newDetector.getClass());

        // Example: enabling the service turns a TimerAppDetector into an AccessibilityAppDetector;
        // if the kind is unchanged, newDetector is discarded and the running one continues.
        if(newDetector.getClass() != detector.detector.getClass()) {
            detector.detector.stop();
            detector.detector = newDetector;
            detector.detector.start(detector.callback);
        }
    }
}
