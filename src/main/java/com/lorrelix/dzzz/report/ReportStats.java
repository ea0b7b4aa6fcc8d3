/*
 * Keeps a success counter and a last-disable time in SettingStore and formats them, with four
 * preference flags, into newline-separated debug text.
 */
package com.lorrelix.dzzz.report;

import android.content.Context;

import com.lorrelix.dzzz.util.SettingStore;

public class ReportStats {
    public static void incrementSuccessCount(Context context) {
        // A missing count starts from 0, so the first call stores 1.
        SettingStore.setInt(context, "enableSuccessCount", SettingStore.getInt(context, "enableSuccessCount", 0) + 1);
    }

    public static void resetSuccessCount(Context context) {
        SettingStore.setInt(context, "enableSuccessCount", 0);
    }

    public static void saveLastDisableTime(Context context) {
        // Saved in whole seconds; integer division drops the milliseconds, so 12345678999 ms is
        // stored as 12345678.
        SettingStore.setLong(context, "lastDisableDozeTimeInSec", System.currentTimeMillis() / 1000);
    }

    public static String getDebugInfo(Context context) {
        // A missing disable time or success count shows as -1; the current time is printed in
        // seconds on the same scale, so the two times can be compared.
        return ((("Arrgressive: " + SettingStore.getFlag(context, "pref_full_mode") + "\n") + "WifiPref: " + SettingStore.getFlag(context, "pref_wifi_free") + "\n")
                + "ChargePref: " + SettingStore.getFlag(context, "pref_charging_free") + "\n")
                + "ToastDisable: " + SettingStore.getFlag(context, "pref_toast_disable") + "\n"
                + "lastVpnDestroyTimeInSec: " + SettingStore.getLong(context, "lastDisableDozeTimeInSec", -1L) + "\n"
                + "VpnEstablichTimeInSec: " + (System.currentTimeMillis() / 1000) + "\n"
                + "DozeEnabledSuccessCount: " + SettingStore.getInt(context, "enableSuccessCount", -1) + "\n";
    }
}
