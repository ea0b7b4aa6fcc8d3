/*
 * The background loop of ReportService: after each wait it sends every queued event name through
 * the service's library object and then empties the queue. It keeps running until it is
 * interrupted.
 */
package com.lorrelix.dzzz.report;

import android.text.format.DateUtils;

import com.lorrelix.dzzz.log.NoopLog;

import java.util.Iterator;

class ReportThread extends Thread {
    final ReportService service;

    ReportThread(ReportService reportService) {
        this.service = reportService;
    }

    @Override
    public void run() {
        // Sleeps up to one hour unless woken, then sends every queued event.
        while (true) {
            synchronized (this) {
                NoopLog.info("ReportService", "ReportThread.Run Wait");
                try {
                    // An interrupt during the wait ends the thread. An interrupt that arrives
                    // while sending is seen at the next wait, which throws at once because the
                    // flag is still set.
                    wait(DateUtils.HOUR_IN_MILLIS);
                } catch (InterruptedException e) {
                    NoopLog.info("ReportService", "ReportThread.Run Exit");
                    return;
                }
            }
            // Uses the same class lock as ReportServiceBinder.reportEvent, so no event is added
            // while the list is iterated and cleared.
            synchronized (ReportThread.class) {
                Iterator it = this.service.pendingReports.iterator();
                while (it.hasNext()) {
                    String itemReport = (String) it.next();
                    NoopLog.info("ReportService", "ReportThread.Run " + itemReport);
                    this.service.drReport.a(itemReport);
                }
                this.service.pendingReports.clear();
            }
        }
    }
}
