package com.lorrelix.dzzz.util;

import android.content.Context;

public class DisplayUtil {
    /**
     * Converts density-independent pixels to whole pixels for this screen, rounded to the nearest.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
