// Stand-in for the install-attribution library (an ad service): sends nothing, only logs.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    public static void setAppsFlyerKey(String key) {
        Log.i("AppsFlyerStub", "key set");
    }

    public static void sendTracking(Context context) {
        Log.i("AppsFlyerStub", "tracking " + context.getPackageName());
    }
}
