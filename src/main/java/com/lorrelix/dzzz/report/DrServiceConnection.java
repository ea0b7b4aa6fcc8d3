/*
 * Receives the binding to ReportService for one DrReportProxy. On connect it stores the remote
 * interface and sends each queued event, then empties the queue. On disconnect it clears remote so
 * later events are queued again.
 */
package com.lorrelix.dzzz.report;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorrelix.dzzz.ReportManagerStub;
import com.lorrelix.dzzz.log.NoopLog;

import java.util.Iterator;

class DrServiceConnection implements ServiceConnection {
    final DrReportProxy proxy;

    DrServiceConnection(DrReportProxy drReportProxy) {
        this.proxy = drReportProxy;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        NoopLog.error("DrReportProxy", "onServiceConnected");

        this.proxy.remote = ReportManagerStub.asInterface(iBinder);
        Iterator<String> it = this.proxy.pendingReports.iterator();
        while (it.hasNext()) {
            // With remote now set, sendOrQueue sends the event rather than adding it to the list
            // being iterated.
            this.proxy.sendOrQueue(it.next(), false);
        }
        this.proxy.pendingReports.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.proxy.remote = null;
    }
}
