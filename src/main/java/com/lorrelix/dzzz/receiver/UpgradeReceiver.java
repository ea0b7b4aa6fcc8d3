/*
 * Runs the UpgradeManager process when a package broadcast concerns this app and its version code
 * differs from the last one recorded.
 */
package com.lorrelix.dzzz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.upgrade.UpgradeManager;

/***
 * receive package upgraded, check upgrade manager for upgrade
 */
public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NoopLog.warn("UpgradeReceiver", "onReceive: " + intent.getAction() + " pkg: " +  intent.getDataString());
        String pkgString = "package:" + context.getPackageName();
        NoopLog.warn("UpgradeReceiver", "pkgString: " + pkgString);

        // The data string has the form "package:" plus the package name, so only broadcasts about
        // this app get past this check.
        if (pkgString.equals(intent.getDataString())) {

            int lastVersion = UpgradeManager.getLastUpgradeVersionCode(context);
            int currentVersion = UpgradeManager.getVersionCode(context);

            if (lastVersion != currentVersion) {
                // The new code is saved before process runs, so a repeated broadcast for the same
                // version does nothing.
                UpgradeManager.setLastUpgradeVersionCode(context, currentVersion);
                new UpgradeManager().process(context);
            }
        }

    }
}
