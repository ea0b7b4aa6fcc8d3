/*
 * Wraps VpnService.prepare, which returns null once the user has approved this app's VPN and
 * otherwise a consent Intent, launched here for a result under reqCode.
 */
package com.lorrelix.dzzz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public class VpnUtils {
    public static void requestVpnPermission(Activity context, int reqCode) {
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            context.startActivityForResult(intent, reqCode);
        }
    }

    public static boolean isVpnPrepared(Context context) {
        return VpnService.prepare(context) == null;
    }
}
