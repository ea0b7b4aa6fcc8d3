package com.lorrelix.dzzz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorrelix.dzzz.log.Logger;
import com.lorrelix.dzzz.main.DozeManager;
import com.lorrelix.dzzz.setting.SettingManager;
import com.lorrelix.dzzz.util.PrefUtil;
import com.lorrelix.dzzz.util.WifiUtil;

public class WifiAndChargingReceiver extends BroadcastReceiver
{
  private void restartDoze() {
    Logger.info("WifiAndChargingReceiver", "restartDoze()");
    DozeManager.getInstance().restartDoze();
  }

  /**
   * True only for a non-null intent whose networkType extra equals 1, which is
   * ConnectivityManager.TYPE_WIFI. A missing extra gives false.
   */
  private boolean isWifiNetwork(Intent paramIntent)
  {
    boolean bool = false;
    if (paramIntent != null)
    {
      boolean localBoolean = paramIntent.hasExtra("networkType");
      bool = false;
      if (localBoolean)
      {
        // Assumes the extra is an Integer. Any other type throws ClassCastException.
        int i = ((Integer)paramIntent.getExtras().get("networkType")).intValue();
        bool = false;
        if (i == 1)
          bool = true;
      }
    }
    return bool;
  }

  public void onReceive(Context paramContext, Intent paramIntent) {
    String str = paramIntent.getAction();
    if ("android.intent.action.ACTION_POWER_CONNECTED".equals(str)) {
      Log.d("WifiAndChargingReceiver", "power connected");
      // The pref is written even when charging restart is disabled, so it stays current either
      // way.
      PrefUtil.putBoolean(paramContext, "powerConnect", true);
      if (SettingManager.isChargingRestartEnabled(paramContext))
        restartDoze();
    }
    else if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(str)) {
      Log.d("WifiAndChargingReceiver", "power disconnected");
      PrefUtil.putBoolean(paramContext, "powerConnect", false);
      if (SettingManager.isChargingRestartEnabled(paramContext))
        restartDoze();
    }
    else if (("android.net.conn.CONNECTIVITY_CHANGE".equals(str)) && (isWifiNetwork(paramIntent))) {
      Logger.info("WifiAndChargingReceiver", "wifi connectivity changed");
      // The value is read back from WifiUtil rather than from the intent. Because of this, wifi
      // connect and disconnect events both store the real state.
      PrefUtil.putBoolean(paramContext, "wifiOn", WifiUtil.isWifiConnected(paramContext));
      if (SettingManager.isWifiRestartEnabled(paramContext))
        restartDoze();
    }
  }
}
