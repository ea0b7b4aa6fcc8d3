/*
 * Lists installed packages and keeps only those that request the INTERNET permission.
 * getInternetApps walks the list from getInstalledPackages and, for each entry, fetches its
 * requested permissions again through hasInternetPermission. It keeps the PackageInfo whenever
 * INTERNET appears among them.
 */
package com.lorrelix.dzzz.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkAppHelper
{
    public static List getInstalledPackages(Context context){
        // Flag 0 returns PackageInfo without requested permissions, which is why each package is
        // looked up again with GET_PERMISSIONS.
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * Returns false when the package requests no permissions, or when it can no longer be found,
     * for example if it was uninstalled between listing and lookup.
     */
    private static boolean hasInternetPermission(Context context, String packageName) {
        boolean hasPermission = false;
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = pi.requestedPermissions;

            if (permissions == null) {
                return hasPermission; // false
            } else {
                for (String permission : permissions) {
                    // A requested permission counts whether or not it was granted.
                    if (permission.equals(Manifest.permission.INTERNET)) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return hasPermission;
    }

    public  static List getInternetApps(Context context) {
        List pkgAppsList = getInstalledPackages(context);
        List internetApps = new ArrayList();
        for(Object o : pkgAppsList) {
            PackageInfo pi = (PackageInfo)o;
            if (hasInternetPermission(context, pi.packageName)) {
                internetApps.add(pi);
            }
        }
        return internetApps;
    }
}
