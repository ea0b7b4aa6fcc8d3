/*
 * Receives power connected and disconnected broadcasts and re-evaluates the charging controller,
 * which then stops or starts its wrapped controller to match.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.NoopLog;

class ChargingReceiver extends BroadcastReceiver {

    final ChargingController controller;

    ChargingReceiver(ChargingController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NoopLog.warn("ControllerCharging", "on Charging changed");
        controller.applyChargingState();
    }
}
