/*
 * Static helpers over the default SharedPreferences for Doze options. One installs XML defaults by
 * SDK level, one writes the full-mode switch, and the rest read each option with false as the
 * fallback when it is missing.
 */
package com.lorrelix.dzzz.main.enabled.doze;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lorrelix.dzzz.R;

public class DozePrefs {
    public static void applyDefaultValues(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With readAgain false, the framework applies the XML defaults only on the first call
            // for the app and does not overwrite values already stored.
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        } else {
            PreferenceManager.setDefaultValues(context, R.xml.preferences_andorid_4x, false);
        }
    }

    /**
     * Set full mode option.
     */
    public static void setFullMode(Context context, boolean value) {
        // The key comes from a string resource, while the readers below use literal key names.
        String key = context.getString(R.string.key_pref_full_mode);
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and notifies registered change listeners, such as
        // DozePreferenceFragment, before this returns.
        editor.commit();
    }

    /**
     * Test whether a boolean type preferences is enabled or disabled.
     */
    private static boolean getBooleanPref(Context context, String key) {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key reads as false, so an option never set counts as disabled.
        return pre.getBoolean(key, false);
    }

    public static boolean isFullModeEnabled(Context context) {
        return getBooleanPref(context, "pref_full_mode");
    }

    public static boolean isWifiFreeEnabled(Context context) {
        return getBooleanPref(context, "pref_wifi_free");
    }

    public static boolean isChargingFreeEnabled(Context context) {
        return getBooleanPref(context, "pref_charging_free");
    }

    public static boolean isToastDisabled(Context context) {
        return getBooleanPref(context, "pref_toast_disable");
    }
}
