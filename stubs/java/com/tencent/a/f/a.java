// Stand-in for the event-reporting library (obfuscated): sends nothing anywhere, only logs what it
// receives.
package com.tencent.a.f;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class a {
    public static void a(Context context) {
        Log.i("BeaconStub", "init " + context.getPackageName());
    }

    public static boolean a(String event, boolean success, long elapse, long size, Map<String, String> params,
                            boolean realTime) {
        Log.i("BeaconStub", "event " + event);
        return true;
    }
}
