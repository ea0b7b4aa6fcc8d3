/*
 * Tells whether the device is on external power by reading the last sticky battery broadcast once,
 * without keeping a receiver registered.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class ChargingUtils {
    /**
     * Reads the sticky battery broadcast: true when plugged in, charging or full.
     */
    public static boolean isCharging(Context context) {
        // With a null receiver nothing is registered; the call only returns the current sticky
        // intent, and it returns null if no battery broadcast exists yet.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Any non-zero plug type counts, so a plugged-in device reporting a discharging status
        // still returns true. The defaults -1 and 0 make missing extras count as not charging.
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
