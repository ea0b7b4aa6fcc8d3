/*
 * Chooses a migration by the installed version code and runs it: only code 35 maps to Upgrade35,
 * and any other code makes process do nothing. Each call on version 35 reruns that migration.
 */
package com.lorrelix.dzzz.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.util.SettingStore;

public class UpgradeManager implements Upgrader {
    /**
     * The last upgrade code is stored under LastUpgradeVersionCode with default 0; process neither
     * reads nor writes it.
     */
    public static void setLastUpgradeVersionCode(Context context, int code) {
        SettingStore.setInt(context, "LastUpgradeVersionCode", code);
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // own package is always installed; fall back to 0
        }
        return versionCode;
    }

    public static int getLastUpgradeVersionCode(Context context) {
        return SettingStore.getInt(context, "LastUpgradeVersionCode", 0);
    }

    private Upgrader createUpgrader(Context context) {
        // Exact match, so version 34 or 36 gets no upgrader.
        if(getVersionCode(context) == 35){
            return new Upgrade35();
        }
        return null;
    }

    @Override
    public void process(Context context) {
        DozeLog.debug("Upgrade", "process()");
        Upgrader upgrader = createUpgrader(context);
        if(upgrader != null){
            upgrader.process(context);

        }
    }
}
