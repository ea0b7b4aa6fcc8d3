/*
 * Contract for one upgrade step run with an application Context.
 */
package com.lorrelix.dzzz.upgrade;

import android.content.Context;

public interface Upgrader {
    void process(Context context);
}
