/*
 * A bound service that gathers event names from ReportServiceBinder into pendingReports and lets
 * ReportThread send them in batches through its own library object. onCreate builds the list, that
 * object and the thread, and starts the thread. onDestroy interrupts the thread, waits for it to
 * finish and then drops the object. Each bind gets a new binder tied to this service.
 */
package com.lorrelix.dzzz.report;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorrelix.dzzz.log.NoopLog;

import java.util.ArrayList;

public class ReportService extends Service {
    private ReportThread reportThread = null;
    ArrayList pendingReports = null;

    com.dr.swig.c drReport = null;

    @Override
    public IBinder onBind(Intent intent) {
        NoopLog.info("ReportService", "onBind");
        return new ReportServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NoopLog.info("ReportService", "onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onCreate() {
        NoopLog.info("ReportService", "onCreate");
        this.drReport = new com.dr.swig.c();
        this.pendingReports = new ArrayList();
        this.reportThread = new ReportThread(this);
        this.reportThread.start();

    }

    @Override
    public void onDestroy() {
        NoopLog.info("ReportService", "onDestroy");
        this.reportThread.interrupt();
        try {
            this.reportThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.reportThread = null;
        this.drReport = null;
    }
}
