// Stand-in for the crash-reporting library (obfuscated): sends nothing anywhere, only logs what it
// receives.
package com.tencent.feedback.a;

import android.content.Context;
import android.util.Log;

public class c {
    public static void a(Context context) {
        Log.i("CrashReportStub", "init " + context.getPackageName());
    }

    public static void a(Context context, boolean flag) {
        Log.i("CrashReportStub", "init " + context.getPackageName() + " " + flag);
    }

    public static void a(Thread thread, Throwable throwable, String message, byte[] extra) {
        Log.i("CrashReportStub", "caught " + throwable + " on " + thread.getName() + ": " + message);
    }
}
