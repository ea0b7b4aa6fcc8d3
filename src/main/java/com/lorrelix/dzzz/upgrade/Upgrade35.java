/*
 * Migration for version code 35: copies four boolean preferences and the dzzz_enable flag from
 * Android SharedPreferences into SettingStore, then starts DozeService if that flag is set.
 * process runs these steps in that order, so the enable check comes after both migrations.
 */
package com.lorrelix.dzzz.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.util.SettingStore;

public class Upgrade35 implements Upgrader {

    private void copyBooleanPref(Context context, String key){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A key absent from default preferences is copied as false.
        SettingStore.setBoolean(context, key, pref.getBoolean(key, false));
    }

    private void activateDoze(Context context) {
        DozeLog.debug("Upgrade35", "activateDie()");

        if(SettingStore.getFlag(context, "dzzz_enable")){
            DozeLog.debug("Upgrade35", "activate");
            DozeService.start(context);
        }
    }

    private void migrateEnableSetting(Context context) {
        try{
            //noinspection ResourceType
            SharedPreferences sharedPref =
                    context.getSharedPreferences("Setting", Context.MODE_MULTI_PROCESS);
            boolean enable = sharedPref.getBoolean("dzzz_enable", false);
            SettingStore.setBoolean(context, "dzzz_enable", enable);
        }catch (ClassCastException ce){
            // old value stored with another type; skip migration
        }
    }

    private void migratePrefs(Context context) {
        copyBooleanPref(context, "pref_full_mode");
        copyBooleanPref(context, "pref_wifi_free");
        copyBooleanPref(context, "pref_charging_free");
        copyBooleanPref(context, "pref_toast_disable");
    }

    @Override
    public void process(Context context) {
        DozeLog.debug("Upgrade35", "process()");
        migratePrefs(context);
        migrateEnableSetting(context);
        activateDoze(context);
    }
}
