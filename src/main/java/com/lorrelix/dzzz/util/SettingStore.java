/*
 * Typed settings facade. All set and get methods except the two local ones go through PrefClient
 * and its content provider, where every value is a string. saveLocalBoolean and loadLocalBoolean
 * instead use a separate "Setting_local" SharedPreferences file directly, with real booleans.
 * Values are not shared between the two stores.
 */
package com.lorrelix.dzzz.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingStore
{
    public static void setInt( Context context, String key, int val )
    {
        PrefClient.putInt( context, key, val );
    }


    public static void setLong( Context context, String key, long val )
    {
        PrefClient.putLong( context, key, val );
    }


    public static void setString( Context context, String key, String val )
    {
        PrefClient.putString( context, key, val );
    }


    public static void setBoolean( Context context, String key, boolean val )
    {
        PrefClient.putBoolean( context, key, val );
    }


    public static boolean getFlag( Context context, String key )
    {
        // A flag that was never set, or whose stored text is not "true", reads as false.
        return PrefClient.getBoolean( context, key, false );
    }


    public static int getInt( Context context, String key, int defaultVal )
    {
        return PrefClient.getInt( context, key, defaultVal );
    }


    public static long getLong( Context context, String key, long defaultVal )
    {
        return PrefClient.getLong( context, key, defaultVal );
    }


    public static String getString( Context context, String key, String defaultVal )
    {
        return PrefClient.getString( context, key, defaultVal );
    }


    public static boolean hasKey( Context context, String key )
    {
        // A key counts as present when any string is stored under it, whichever typed setter wrote
        // it.
        return ( PrefClient.getString( context, key, null ) != null );
    }

    public static boolean getBoolean(Context context, String key, boolean defaultVal){
        return PrefClient.getBoolean(context, key, defaultVal);
    }


    public static void saveLocalBoolean(Context context, String key, boolean val)
    {
        // MODE_MULTI_PROCESS makes later getSharedPreferences calls reload the file, for use from
        // more than one process; commit writes synchronously.
        SharedPreferences.Editor editor = context.getSharedPreferences("Setting_local", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(key, val);
        editor.commit();
    }


    public static boolean loadLocalBoolean(Context context, String key, boolean defaultVal)
    {
        // Reads a real boolean from the local file; a key written through setBoolean lives in the
        // other store and is not seen here.
        return context.getSharedPreferences("Setting_local", Context.MODE_MULTI_PROCESS).getBoolean(key, defaultVal);
    }
}
