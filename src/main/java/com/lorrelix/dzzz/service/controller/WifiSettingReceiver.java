/*
 * Receives the wifi-setting-changed broadcast and re-applies the wifi state, which also adds or
 * drops the connectivity receiver to fit the new setting.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.DozeLog;

class WifiSettingReceiver extends BroadcastReceiver {

    final WifiController controller;

    WifiSettingReceiver(WifiController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DozeLog.debug("ControllerWifi", "on wifi setting changed");
        controller.applyWifiState();
    }
}
