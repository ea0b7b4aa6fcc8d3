/*
 * Holds the application context of the given context and nothing else.
 */
package com.lorrelix.dzzz.report;

import android.content.Context;

public class ContextHolder {
    private final Context appContext;

    ContextHolder(Context context) {
        this.appContext = context.getApplicationContext();
    }
}
