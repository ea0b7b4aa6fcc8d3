/*
 * Runs the debug dump off the UI thread, then hands the follow-up work back to the activity's UI
 * handler.
 */
package com.lorrelix.dzzz.main;

class DebugInfoThread extends Thread {

    final MainActivity activity;

    DebugInfoThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DebugInfoDumper.dumpAll(activity.getApplicationContext());
        activity.uiHandler.post(new PostStartupTask(this));
    }
}
