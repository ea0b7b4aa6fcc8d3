/*
 * Turns doze on or off by saving the "dzzz_enable" flag through SettingStore and then starting or
 * stopping DozeService with the same context.
 */
package com.lorrelix.dzzz;

import android.content.Context;

import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.util.SettingStore;

/**
 * 对doze 提供一些控制接口
 */

public class DozeControl {
    /**
     * 启动doze
     */
    public static void enable(Context context) {
        // The flag is saved first, so it is already set before DozeService.start runs; disable
        // keeps the same order before stopping.
        SettingStore.setBoolean(context,"dzzz_enable", true);
        DozeService.start(context);
    }
    /**
     * 停止doze
     */
    public static void disable(Context context) {
        SettingStore.setBoolean(context,"dzzz_enable", false);
        DozeService.stop(context);
    }
}
