/*
 * Tells whether the current date, as Calendar.getInstance sees it in the default time zone, falls
 * within a fixed yearly window; the context argument is not read.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;

import java.util.Calendar;

public class PromoHelper
{
    public static boolean isPromoPeriod(Context context)
    {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // December 22-26
        if (month == Calendar.DECEMBER  && day > 21 && day < 27) {
            return true;
        }

        return false;
    }
}
