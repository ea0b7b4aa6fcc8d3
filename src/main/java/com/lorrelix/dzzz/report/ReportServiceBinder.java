/*
 * The receiving side of the report interface: plain events are added to the service queue for
 * ReportThread, while detail and count events are only logged.
 */
package com.lorrelix.dzzz.report;

import com.lorrelix.dzzz.ReportManagerStub;
import com.lorrelix.dzzz.log.NoopLog;

public class ReportServiceBinder extends ReportManagerStub {
    final ReportService service;

    public ReportServiceBinder(ReportService reportService) {
        this.service = reportService;
    }

    @Override
    public void reportEvent(String eventName) {
        // ReportThread holds the same class lock while it drains the queue, and binder calls
        // arrive on binder threads, so adding and draining never overlap.
        synchronized (ReportThread.class) {
            this.service.pendingReports.add(eventName);
        }
    }

    @Override
    public void reportEventWithDetail(String eventName, String eventDetail) {
        NoopLog.error("ReportService", "keyValue " + eventName);
    }

    @Override
    public void reportEventWithCount(String eventName, int eventCount) {
        NoopLog.error("ReportService", "keyCount " + eventName);
    }
}
