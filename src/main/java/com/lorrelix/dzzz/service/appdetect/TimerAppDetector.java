/*
 * Polls the foreground packages every three seconds on a java.util.Timer. start sets the callback,
 * schedules CurrentAppDetectTask and records the current packages as the baseline, and each tick
 * compares its result against currentApps through hasChanged. stop cancels the task and the timer
 * and clears the callback; the null check on timer makes a repeated start or stop log and return.
 */
package com.lorrelix.dzzz.service.appdetect;

import android.content.Context;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.util.PackageHelper;

import java.util.ArrayList;
import java.util.Timer;

public class TimerAppDetector implements AppDetector {

    private final Context context;

    AppDetectorCallback callback;

    private Timer timer;

    private CurrentAppDetectTask task;

    ArrayList currentApps;

    public TimerAppDetector(Context context) {
        this.context = context;
    }

    @Override
    public void stop() {
        stopTimer();
    }

    @Override
    public void start(AppDetectorCallback callback) {
        DozeLog.debug("TimerAppDetector", "start()");
        this.callback = callback;
        startTimer();
        currentApps = queryApps();
    }

    boolean hasChanged(ArrayList curApps) {
        // An empty poll never counts as a change, so an empty query result keeps the old baseline;
        // e.g. baseline [a] with a poll of [] gives false, while a poll of [b] gives true.
        return curApps.size() != 0 && !curApps.equals(currentApps);
    }

    void startTimer() {
        DozeLog.debug("TimerAppDetector", "startTimer()");
        if(timer != null) {
            DozeLog.warn("TimerAppDetector", "timer already set");
            return;
        }
        timer = new Timer();
        task = new CurrentAppDetectTask(this);
        // First run comes 3000 ms after scheduling, then every 3000 ms.
        timer.schedule(task, 3000L, 3000L);
    }

    void stopTimer() {
        DozeLog.debug("TimerAppDetector", "stopTimer()");
        if(timer == null) {
            DozeLog.warn("TimerAppDetector", "timer not start!");
            return;
        }
        task.cancel();
        timer.cancel();
        timer = null;
        callback = null;
    }

    ArrayList queryApps() {
        String[] pkgs = PackageHelper.getForegroundPackages(context.getApplicationContext());
        ArrayList<String> packages = new ArrayList<String>();
        if(pkgs != null) {
            for(String p : pkgs) {
                packages.add(p);
            }
        }
        return packages;
    }
}
