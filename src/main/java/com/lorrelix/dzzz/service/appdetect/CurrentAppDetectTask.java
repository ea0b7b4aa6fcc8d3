/*
 * Runs one polling tick for TimerAppDetector on the Timer's background thread. It queries the
 * foreground packages and, only when hasChanged accepts them, stores them as the new baseline and
 * then notifies the callback from that same thread.
 */
package com.lorrelix.dzzz.service.appdetect;

import com.lorrelix.dzzz.log.NoopLog;

import java.util.ArrayList;
import java.util.TimerTask;

class CurrentAppDetectTask extends TimerTask {

    final TimerAppDetector detector;

    CurrentAppDetectTask(TimerAppDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        NoopLog.warn("TimerAppDetector", "CurrAppDetectTask run(), this: " + detector);
        ArrayList<String> current = detector.queryApps();
        NoopLog.warn("TimerAppDetector", "getCurrApps: " + current);
        if(detector.hasChanged(current)) {
            detector.currentApps = current;
            if(detector.callback != null) {
                detector.callback.onAppsChanged(detector.currentApps);
            }
        }
    }
}
