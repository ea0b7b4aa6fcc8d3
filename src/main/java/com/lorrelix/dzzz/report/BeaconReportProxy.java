/*
 * Wraps calls into an external library class. init passes it the stored context, report passes the
 * event key with fixed extra arguments, and reportKeyValue does nothing.
 */
package com.lorrelix.dzzz.report;

import android.content.Context;

import com.lorrelix.dzzz.log.NoopLog;

public class BeaconReportProxy {
    private final Context context;

    public BeaconReportProxy(Context context) {
        this.context = context;
    }

    public void init() {
        NoopLog.error("BeaconReportProxy", "init");
        com.tencent.a.f.a.a(this.context);
    }

    public void reportKeyValue(String key, String value) {
    }

    public void report(String key) {
        com.tencent.a.f.a.a(key, true, -1L, -1L, null, true);
    }
}
