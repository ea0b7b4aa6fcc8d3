// Stand-in for the event-reporting library's user setting (obfuscated): only logs the user id.
package com.dr.swig;

import android.util.Log;

public class d {
    public static void a(String userId) {
        Log.i("DrStub", "user " + userId);
    }
}
