/*
 * Sends events to ReportService through a bound interface and queues them in pendingReports until
 * the binding connects; DrServiceConnection then sets remote and flushes the queue. init prepares
 * an external library with the context and a device GUID, creates the object used for direct
 * reports, and starts the bind. report passes each event both to that object and to the service.
 * Key-value pairs go only to the object and are dropped before init.
 */
package com.lorrelix.dzzz.report;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.lorrelix.dzzz.IReportManager;
import com.lorrelix.dzzz.log.NoopLog;

import java.util.ArrayList;

public class DrReportProxy {
    private Context context;
    /**
     * Null before the service connects and again after it disconnects; sendOrQueue uses it to
     * choose between sending an event and queueing it.
     */
    IReportManager remote = null;
    private com.dr.swig.c drReport = null;
    ArrayList<String> pendingReports = new ArrayList<>();
    private ServiceConnection connection = new DrServiceConnection(this);

    public DrReportProxy(Context context) {
        this.context = context;
    }

    /**
     * shouldRetry is false when DrServiceConnection flushes the queue, so a flush never starts a
     * new bind.
     */
    void sendOrQueue(String event, boolean shouldRetry) {
        if (this.remote != null) {
            try {
                this.remote.reportEvent(event);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (shouldRetry) {
                    bindRemoteService();
                }
            }
        } else {
            this.pendingReports.add(event);
        }
    }

    private void bindRemoteService() {
        // Does nothing without a context or while a remote interface is already held.
        if (this.context != null && this.remote == null) {
            Intent intent = new Intent();
            intent.setClass(this.context, ReportService.class);
            intent.setAction("com.lorrelix.dzzz.action.REPORT");
            // The report service is started if needed.
            this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void init() {
        NoopLog.error("DrReportProxy", "init");
        com.dr.swig.c.a(this.context);
        com.dr.swig.d.a(GuidHelper.getOrCreateGuid(this.context));
        this.drReport = new com.dr.swig.c();
        bindRemoteService();
    }

    public void reportKeyValue(String key, String value) {
        if (this.drReport != null) {
            this.drReport.a(key, value);
        }
    }

    public void report(String eventName) {
        if (this.drReport != null) {
            this.drReport.a(eventName);
        }
        this.sendOrQueue(eventName, true);
    }
}
