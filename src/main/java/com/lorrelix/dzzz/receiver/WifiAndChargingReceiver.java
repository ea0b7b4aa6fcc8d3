/*
 * Keeps the stored powerConnect and wifiOn preference flags current from system broadcasts. When
 * the matching setting allows it, it also asks DozeManager to restart doze. A connectivity change
 * counts only when its networkType extra is Wi-Fi, and wifiOn then takes the real connection
 * state, not anything read from the broadcast.
 */
package com.lorrelix.dzzz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
   * True only for a non-null intent whose networkType extra equals ConnectivityManager.TYPE_WIFI.
   * A missing extra gives false.
   */
  private boolean isWifiNetwork(Intent intent)
  {
    boolean wifi = false;
    if (intent != null)
    {
      if (intent.hasExtra("networkType"))
      {
        // getExtras is non-null here because hasExtra returned true. The value is unboxed from an
        // Integer.
        int networkType = ((Integer)intent.getExtras().get("networkType")).intValue();
        if (networkType == ConnectivityManager.TYPE_WIFI)
          wifi = true;
      }
    }
    return wifi;
  }

  public void onReceive(Context context, Intent intent) {
    // An action that matches none of the branches does nothing.
    String action = intent.getAction();
    if ("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
      Log.d("WifiAndChargingReceiver", "power connected");
      PrefUtil.putBoolean(context, "powerConnect", true);
      if (SettingManager.isChargingRestartEnabled(context))
        restartDoze();
    }
    else if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)) {
      Log.d("WifiAndChargingReceiver", "power disconnected");
      PrefUtil.putBoolean(context, "powerConnect", false);
      if (SettingManager.isChargingRestartEnabled(context))
        restartDoze();
    }
    else if (("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) && (isWifiNetwork(intent))) {
      Logger.info("WifiAndChargingReceiver", "wifi connectivity changed");
      // The connection is queried directly, so a Wi-Fi disconnect stores false and a connect
      // stores true.
      PrefUtil.putBoolean(context, "wifiOn", WifiUtil.isWifiConnected(context));
      if (SettingManager.isWifiRestartEnabled(context))
        restartDoze();
    }
  }
}
