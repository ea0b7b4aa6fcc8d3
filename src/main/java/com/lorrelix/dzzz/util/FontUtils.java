/*
 * Loads one font from the app's assets and pushes it onto every TextView in a view tree. The
 * Typeface is cached in a static field, so the first caller's context creates it and later calls
 * reuse it. applyFont and applyFontToDialog both resolve the font through loadTypeface and then
 * hand it to the recursive applyTypeface walk.
 */
package com.lorrelix.dzzz.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
    private static boolean subpixelText = true;
    private static Typeface typeface = null;

    private FontUtils() {

    }

    public static Typeface loadTypeface(Context context) {
        // Lock-free fast path once the font exists; the null check is repeated inside the lock so
        // two threads arriving together do not both create it.
        if (typeface != null)
            return typeface;

        synchronized (FontUtils.class) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Lt.otf");
            }
            return typeface;

        }
    }

    public static void applyFontToDialog(Dialog dialog) {
        Typeface typeface = loadTypeface(dialog.getContext());
        applyTypeface(dialog.getContext(), typeface, (ViewGroup)dialog.getWindow().getDecorView().getRootView());
    }

    public static void applyTypeface(Context context, Typeface typeface, ViewGroup viewTree) {


        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);
            // Nested groups are descended into, so rows inside layouts are reached; Buttons and
            // EditTexts extend TextView and get the font too, while other views are left alone.
            if (child instanceof ViewGroup) {
                // recursive call
                applyTypeface(context, typeface, (ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                // subpixelText is never changed in this class, so each TextView gets the subpixel
                // flag OR-ed into its existing paint flags.
                if (subpixelText) {
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                }
                tv.setTypeface(typeface);
            }
        }

    }

    public static void applyFont(Context context, ViewGroup containerView) {
        Typeface typeface = loadTypeface(context);
        applyTypeface(context, typeface, containerView);
    }

}
