/*
 * Returns a device identifier that is created once. It uses the stored GUID setting if there is
 * one, or else the telephony device ID, or else a random UUID. The value it picks is saved, so
 * later calls return the same one.
 */
package com.lorrelix.dzzz.report;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.util.SettingStore;

import java.util.UUID;

public class GuidHelper {
    public static String getOrCreateGuid(Context context) {
        String guid = SettingStore.getString(context, "GUID", null);
        if (guid != null) {
            NoopLog.info("GuidHelper", "Read Config GUID == " + guid);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                guid = telephonyManager.getDeviceId();
            }
            // An empty device ID counts as missing, so a random UUID is used instead.
            if (guid == null || "".equals(guid)) {
                guid = UUID.randomUUID().toString();
                SettingStore.setString(context, "GUID", guid);
                NoopLog.info("GuidHelper", "Get Random GUID == " + guid);
            } else {
                SettingStore.setString(context, "GUID", guid);
                NoopLog.info("GuidHelper", "Get IMEI GUID == " + guid);
            }
        }
        return guid;
    }
}
