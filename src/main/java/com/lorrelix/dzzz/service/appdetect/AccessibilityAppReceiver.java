/*
 * Wraps each current-app broadcast in a one-element list and passes it to the detector's callback.
 * The callback is read on every delivery, so broadcasts that arrive after stop are dropped.
 */
package com.lorrelix.dzzz.service.appdetect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class AccessibilityAppReceiver extends BroadcastReceiver {

    final AccessibilityAppDetector detector;

    AccessibilityAppReceiver(AccessibilityAppDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null, which is passed on inside the list.
        String app = intent.getStringExtra("curr_app");
        if(detector.callback != null) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(app);
            detector.callback.onAppsChanged(list);
        }
    }
}
