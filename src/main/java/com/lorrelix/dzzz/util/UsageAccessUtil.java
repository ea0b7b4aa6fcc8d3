package com.lorrelix.dzzz.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class UsageAccessUtil {
    /**
     * True where PackageHelper reads the foreground app from usage events, which needs usage
     * access: Lollipop and later, but not 5.0.
     */
    public static boolean needUsageAccess(Context context) {
        return PackageHelper.isLollipopOrLater() && !PackageHelper.isAndroid50();
    }

    /**
     * True when usage access is needed and the user has not granted it (the usage-stats app op).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isUsageAccessMissing(Context context) {
        if (!needUsageAccess(context)) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode != AppOpsManager.MODE_ALLOWED;
    }
}
