/*
 * Same methods as DozeLog but every body is empty, so calls routed here produce no output.
 */
package com.lorrelix.dzzz.log;

public class NoopLog {
    public static void info(String tag, String log) {
    }

    public static void error(String tag, String log) {
    }

    public static void debug(String tag, String log) {
	}

    public static void warn(String tag, String log) {
    }

    public static void verbose(String tag, String log) {
    }

}
