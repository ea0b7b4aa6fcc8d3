/*
 * On a package-removed broadcast, rebuilds the stored whitelist from scratch, keeping only the
 * names that still belong to installed packages.
 */
package com.lorrelix.dzzz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.util.WhiteListStore;

import java.util.ArrayList;
import java.util.List;

/**
 * react the package removed broadcast and delete it from whitelist
 */
public class PackageRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NoopLog.warn("PackageRemovedReceiver", "package removed: " + intent.getDataString());

        ArrayList whiteList = WhiteListStore.loadWhitelist(context);
        List installedList = context.getPackageManager().getInstalledPackages(0);

        ArrayList newList = new ArrayList();
        // Every uninstalled name is dropped at once, not just the package named in the intent, and
        // the saved list follows install order rather than the old order.
        for (PackageInfo pkgInfo : (List<PackageInfo>) installedList) {

            if (whiteList.contains(pkgInfo.packageName)) {
                newList.add(pkgInfo.packageName);
            }
        }

        WhiteListStore.saveWhitelist(context, newList);
    }
}
