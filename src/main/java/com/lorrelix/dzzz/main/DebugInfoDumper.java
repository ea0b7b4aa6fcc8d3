/*
 * Writes a debug snapshot to DozeLog under the tag "DebugInfo". It logs device build fields, four
 * doze setting flags, each whitelist entry, whether usage access is still needed and whether the
 * accessibility service is on. dumpAll runs these steps in a fixed order, and each step reads its
 * own data from the given Context with no state kept between calls. DebugInfoThread runs it off
 * the UI thread.
 */
package com.lorrelix.dzzz.main;

import android.content.Context;

import com.lorrelix.dzzz.accessibility.MyAccessibilityService;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.main.enabled.doze.DozePrefs;
import com.lorrelix.dzzz.util.UsageAccessUtil;
import com.lorrelix.dzzz.util.WhiteListStore;

import java.util.ArrayList;

public class DebugInfoDumper {
    /**
     * Needs no Context, because all three values come from the static android.os.Build fields.
     */
    public static void logDeviceInfo(){
        DozeLog.info("DebugInfo","Device: "+ android.os.Build.DEVICE);
        DozeLog.info("DebugInfo","Model: "+android.os.Build.MODEL);

        DozeLog.info("DebugInfo","Version: "+android.os.Build.VERSION.RELEASE);
    }
    public static void dumpAll(Context context){
        logDeviceInfo();
        logSettings(context);
        logWhitelist(context);
        logUsageAccess(context);
        logAccessibilityState(context);
    }

    public static void logUsageAccess(Context context) {
        DozeLog.info("DebugInfo","need usageAccessInfo: "+ UsageAccessUtil.needUsageAccess(context));
    }

    public static void logAccessibilityState(Context context) {
        boolean enabled = MyAccessibilityService.isServiceEnabled(context);
        DozeLog.info("DebugInfo","accessibility on: "+enabled);
    }

    public static void logWhitelist(Context context) {
        ArrayList<String> whitelist = WhiteListStore.loadWhitelist(context);
        // Start and end markers bracket the entries, so an empty whitelist logs just the two
        // markers and its entries can be told apart from the other lines.
        DozeLog.info("DebugInfo","-------output whitelist start---------");
        for(String item : whitelist){
            DozeLog.info("DebugInfo",item);
        }
        DozeLog.info("DebugInfo","-------output whitelist end------------");
    }

    public static void logSettings(Context context) {
        DozeLog.info("DebugInfo","Setting mode: "+ DozePrefs.isFullModeEnabled(context));
        DozeLog.info("DebugInfo","Setting Charge preferred: "+DozePrefs.isChargingFreeEnabled(context));
        DozeLog.info("DebugInfo","Setting Wifi preferred: "+ DozePrefs.isWifiFreeEnabled(context));
        DozeLog.info("DebugInfo","Setting Toast preferred: "+ DozePrefs.isToastDisabled(context));
    }
}
