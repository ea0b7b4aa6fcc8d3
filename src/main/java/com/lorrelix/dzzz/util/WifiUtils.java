/*
 * Reports true only when the legacy Wi-Fi NetworkInfo exists and is CONNECTED; a device with no
 * Wi-Fi network info returns false instead of throwing.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiUtils {
    public static boolean isWifiConnected(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
                :false;
    }
}
