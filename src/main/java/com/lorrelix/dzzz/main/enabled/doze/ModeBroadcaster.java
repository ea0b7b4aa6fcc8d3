/*
 * Sends app-wide broadcasts announcing that the full-mode, wifi or charging option changed.
 * DozePreferenceFragment calls it from applySettings for each marked option.
 */
package com.lorrelix.dzzz.main.enabled.doze;

import android.content.Context;
import android.content.Intent;

public class ModeBroadcaster {
    private final Context context;

    public ModeBroadcaster(Context context) {
        this.context = context;
    }

    public void sendModeChanged(boolean fullMode) {
        Intent intent = new Intent("com.lorrelix.dzzz.ACTION_MODE_CHANGED");
        // The intent carries only the action string, with no extras.
        context.sendBroadcast(intent);
    }

    public void sendWifiSettingChanged(boolean wifiFree) {
        Intent intent = new Intent("com.lorrelix.dzzz.ACTION_WIFI_SETTING_CHANGED");
        context.sendBroadcast(intent);
    }

    public void sendChargingSettingChanged(boolean chargingFree) {
        Intent intent = new Intent("com.lorrelix.dzzz.ACTION_CHARGING_SETTING_CHANGED");
        context.sendBroadcast(intent);
    }
}
