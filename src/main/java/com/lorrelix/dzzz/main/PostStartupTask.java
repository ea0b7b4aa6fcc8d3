/*
 * Runs on the UI thread after the debug dump: it stops log collection and then shows the feedback
 * dialog, reaching the activity through the thread that posted it.
 */
package com.lorrelix.dzzz.main;

import com.lorrelix.dzzz.chooser.EmailHelper;
import com.lorrelix.dzzz.log.LogCollectService;

class PostStartupTask implements Runnable {

    final DebugInfoThread thread;

    PostStartupTask(DebugInfoThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        LogCollectService.stopCollectService(thread.activity.getApplicationContext());
        EmailHelper.showFeedbackDialog(thread.activity);
    }
}
