/*
 * Finds the package or packages now in the foreground, picking a source by platform release.
 * Before Lollipop it uses the top running task. On releases whose version string contains "5.0" it
 * uses the first running process's package list. Otherwise it uses recent usage events. Callers
 * must handle a null result.
 */
package com.lorrelix.dzzz.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.lorrelix.dzzz.log.DozeLog;

import java.util.List;

public class PackageHelper
{
    public static boolean isLollipopOrLater()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static String[] getForegroundPackages(Context context)
    {
        String[] packages = null;
        if(PackageHelper.isLollipopOrLater())
        {
            if(isAndroid50()) {
                packages = getPackagesFromProcesses(context);

            } else {
                packages = getPackagesFromUsageStats(context);
            }
        }
        else {
            packages = getPackagesFromTasks(context);
        }
        return packages;
    }

    public static boolean isAndroid50()
    {
        // A substring test on the release string, so for example "5.0.2" also counts.
        return Build.VERSION.RELEASE.contains("5.0");
    }

    private static String[] getPackagesFromProcesses(Context context) {
        List<ActivityManager.RunningAppProcessInfo> procList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        // Takes the first process the system lists; its pkgList can hold several packages that
        // share the process.
        return procList!=null ? procList.get(0).pkgList : null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getPackagesFromUsageStats(Context context)
    {
        String[] pkgList = null;
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long ts = System.currentTimeMillis();
        // Looks back 6500 ms from now; only the last event in that window decides the result.
        UsageEvents uEvents = mUsageStatsManager.queryEvents(ts-6500, ts);
        UsageEvents.Event event = new UsageEvents.Event();
        // One Event object is reused, so after the loop it holds the last event seen, or stays
        // empty when there were none.
        while (uEvents.hasNextEvent()) {
            uEvents.getNextEvent(event);
        }
        // Only a last event of move-to-foreground gives a result; any other last event, or none,
        // gives null.
        if (event != null && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
            DozeLog.debug("PackageHelper", "   current app: " + event.getPackageName());
            pkgList = new String[]{event.getPackageName()};
        }
        return pkgList;
    }

    @SuppressWarnings("deprecation")
    private static String[]  getPackagesFromTasks(Context context)
    {
        // Asks for just one task, the top one, and returns the package of its top activity.
        return new String[]{((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName()};
    }
}
