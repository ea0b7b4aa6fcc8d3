/*
 * Forwards each screen-on broadcast to its AliveReporter, which reports only once six hours have
 * passed.
 */
package com.lorrelix.dzzz.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOnReceiver extends BroadcastReceiver {

    final AliveReporter reporter;

    ScreenOnReceiver(AliveReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        reporter.reportAlive();
    }
}
