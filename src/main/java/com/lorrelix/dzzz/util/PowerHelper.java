/*
 * Reports whether the screen is on, using isScreenOn before KitKat Watch and isInteractive from
 * then on.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerHelper {

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn( Context context )
    {
        PowerManager powerManager = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) ? powerManager.isScreenOn() : powerManager.isInteractive();
    }

}
