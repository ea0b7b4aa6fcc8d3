/*
 * Reports a "doze_serviceAlive" event at most once every six hours. start registers a screen-on
 * receiver once, guarded by registered, and reports immediately; after that each screen-on calls
 * reportAlive again, and stop unregisters.
 */
package com.lorrelix.dzzz.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.report.ReportFacade;

public class AliveReporter {

    /**
     * The same receiver instance has to be passed to unregisterReceiver in stop.
     */
    private BroadcastReceiver screenReceiver = new ScreenOnReceiver(this);

    private final Context context;

    private long lastReportTime;

    private boolean registered;

    public AliveReporter(Context context) {
        this.context = context;
        this.lastReportTime = 0;
    }

    public void start() {

        if (!registered) {
            registered = true;

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(screenReceiver, intentFilter);
        }
        reportAlive();
    }

    public void stop() {
        if (registered) {
            registered =false;
            context.unregisterReceiver(screenReceiver);
        }
    }

    public void reportAlive() {
        long current = System.currentTimeMillis();

        // lastReportTime starts at 0, so the first call always reports; a call 5 hours after the
        // last report is skipped, while one at 6 hours plus 1 ms reports.
        if (current - lastReportTime > DateUtils.HOUR_IN_MILLIS * 6) {
            NoopLog.warn("AliveReport", "reportAlive()");
            ReportFacade.report("doze_serviceAlive");
            lastReportTime = current;
        }
    }
}
