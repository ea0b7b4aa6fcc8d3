/*
 * Receives the charging-setting-changed broadcast and re-applies the charging state, which also
 * adds or drops the power receiver to fit the new setting.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.NoopLog;

class ChargingSettingReceiver extends BroadcastReceiver {

    final ChargingController controller;

    ChargingSettingReceiver(ChargingController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NoopLog.warn("ControllerCharging", "on charging Setting changed");
        controller.applyChargingState();
    }
}
