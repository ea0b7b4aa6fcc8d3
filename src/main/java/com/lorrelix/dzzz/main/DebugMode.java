/*
 * Keeps the debug-mode switch as the boolean setting "debugMode", which reads as false until it
 * has been set.
 */
package com.lorrelix.dzzz.main;

import android.content.Context;

import com.lorrelix.dzzz.util.SettingStore;

public class DebugMode {
    public static void setDebugMode(Context context,boolean mode){
        SettingStore.setBoolean(context.getApplicationContext(),"debugMode",mode);
    }
    public static boolean isDebugMode(Context context){

        return SettingStore.getBoolean(context.getApplicationContext(),"debugMode",false);
    }
}
