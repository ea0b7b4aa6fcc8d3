/*
 * Thin wrapper over android.util.Log that puts Doze_ in front of every tag, so a call with tag
 * Upgrade35 logs under Doze_Upgrade35.
 */
package com.lorrelix.dzzz.log;

import android.util.Log;

public class DozeLog {
    private static final String PREFIX = "Doze_";

    public static void info(String tag, String log) {
        Log.i(PREFIX + tag, log);
    }

    public static void error(String tag, String log) {
        Log.e(PREFIX + tag, log);
    }

    public static void debug(String tag, String log) {
		Log.d(PREFIX + tag, log);
	}

    public static void warn(String tag, String log) {
        Log.w(PREFIX + tag, log);
    }
}
