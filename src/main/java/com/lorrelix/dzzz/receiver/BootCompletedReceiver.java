/*
 * At boot this does nothing unless the stored "dzzz_enable" flag is set. If it is set, it starts
 * DozeService when VpnUtils reports that VPN permission is prepared; otherwise it shows the
 * notification from NotificationHelper instead.
 */
package com.lorrelix.dzzz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.VpnUtils;
import com.lorrelix.dzzz.view.NotificationHelper;

/***
 * check vpn and show notification to enable vpn
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isEnable = SettingStore.getFlag(context, "dzzz_enable");
        DozeLog.debug("BootCompletedReceiver", "boot completed, Doze is enable: " + isEnable);

        if (isEnable) {

            if (VpnUtils.isVpnPrepared(context)) {
                DozeLog.warn("BootCompletedReceiver", "vpn is permit, restart doze");
                DozeService.start(context);
            } else {
                DozeLog.warn("BootCompletedReceiver", "vpn is not permit, showReopenNotification");
                NotificationHelper.showNotification(context);
            }
        }
    }
}
