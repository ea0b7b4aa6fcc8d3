/*
 * Static shortcuts to the ReportManager singleton; a flag is sent as the key-value string "true"
 * or "false".
 */
package com.lorrelix.dzzz.report;

public class ReportFacade {

    public static void report(String event) {
        ReportManager.getInstance().report(event);
    }

    public static void reportFlag(String key, boolean value) {
        if (value) {
            ReportManager.getInstance().reportKeyValue(key, "true");
        } else {
            ReportManager.getInstance().reportKeyValue(key, "false");
        }
    }
}
