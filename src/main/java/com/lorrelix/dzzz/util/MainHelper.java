/*
 * Stateless static helpers over platform services, each working only on the context passed in.
 * sortByLabel wraps each PackageInfo in an AppEntry, sorts the entries with AppComparator and
 * unwraps them in the new order. isServiceRunning scans the running-service list for a class name.
 * isAccessibilityEnabled reads the secure accessibility settings and looks for this package's
 * service entry.
 */
package com.lorrelix.dzzz.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorrelix.dzzz.log.DozeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainHelper
{
    /**
     * Every element of appList must be a PackageInfo or the cast throws. The input list is left as
     * it is, and a new list is returned.
     */
    public static List sortByLabel(Context context, List appList)
    {
        PackageManager packageManager = context.getPackageManager();
        List<AppEntry> entries = new ArrayList<>();
        List sortedApps = new ArrayList();
        for(Object o : appList){
            PackageInfo pkgInfo = (PackageInfo)o;
            entries.add(new AppEntry(context, pkgInfo));
        }
        // Collections.sort is stable, so entries whose labels compare equal keep their input
        // order.
        Collections.sort(entries, new AppComparator());
        for(int i=0; i<entries.size(); i++){
            AppEntry appEntry = entries.get(i);
            sortedApps.add(appEntry.getPackageInfo());
        }
        return sortedApps;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the class name alone,
        // not on the package that owns the service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                DozeLog.debug("MainHelper", service.service.getClassName() + " is running");
                return true;
            }
        }
        DozeLog.debug("MainHelper", serviceClass.getName() + " is not running");
        return false;
    }

    /**
     * Check accessibility settings
     * @param context Context
     * @param service class name of the service
     * @return True if given service is enabled
     */
    public static boolean isAccessibilityEnabled(Context context, String service)
    {
        // Builds the "package/service" form the enabled-services setting uses; for example,
        // package "a.b" and service "a.b.Svc" give "a.b/a.b.Svc".
        String myService = context.getPackageName() + "/" + service;
        // check is accessibility is enabled or not.
        int enabled = 0;
        // A missing setting leaves enabled at 0, which counts as off.
        try {
            enabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            DozeLog.error("MainHelper", "Error finding settting, " + e.getMessage());
        }

        // if accesibility is enabled, search our serice in enabled service list
        if (enabled == 1) {
            // The enabled-services setting is a colon-separated list of component names.
            TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(':');
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // string settingValue may be null
            if (settingValue != null) {
                split.setString(settingValue);
                while (split.hasNext()) {
                    String accessibilityService = split.next();
                    // The whole entry must match, ignoring case only.
                    if (accessibilityService.equalsIgnoreCase(myService)) {
                       DozeLog.debug("MainHelper", "accessibility is on");
                        return true;
                    }
                }
            }
        }
        DozeLog.debug("MainHelper", "accessibility is disabled!");
        return false;
    }
}
