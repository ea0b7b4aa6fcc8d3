/*
 * Receives connectivity-change broadcasts and has the wifi controller re-check the connection,
 * stopping or starting its wrapped controller to match.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.DozeLog;

class WifiReceiver extends BroadcastReceiver {

    final WifiController controller;

    WifiReceiver(WifiController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DozeLog.debug("ControllerWifi", "on wifi changed");
        controller.applyWifiState();
    }
}
