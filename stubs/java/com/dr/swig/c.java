// Stand-in for the event-reporting library (obfuscated): sends nothing anywhere, only logs what it
// receives.
package com.dr.swig;

import android.content.Context;
import android.util.Log;

public class c {
    public static void a(Context context) {
        Log.i("DrStub", "init " + context.getPackageName());
    }

    public void a(String event) {
        Log.i("DrStub", "event " + event);
    }

    public void a(String key, String value) {
        Log.i("DrStub", "keyValue " + key + "=" + value);
    }
}
