/*
 * Sets up per-process state when the application starts: a static application context, settings,
 * first-run preference values and a whitelist set. Only the process named
 * com.lorrelix.dzzz:services initialises stats reporting. The active-app list is only held here;
 * other components set it and read it through the accessors.
 */
package com.lorrelix.dzzz.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.lorrelix.dzzz.log.Logger;
import com.lorrelix.dzzz.report.StatsReporter;
import com.lorrelix.dzzz.setting.SettingManager;
import com.lorrelix.dzzz.util.BatteryUtil;
import com.lorrelix.dzzz.util.ProcessUtil;
import com.lorrelix.dzzz.util.PrefUtil;
import com.lorrelix.dzzz.util.WhitelistUtil;
import com.lorrelix.dzzz.util.WifiUtil;

import java.util.HashSet;
import java.util.List;

public class DozeApplication extends Application
{
  /**
   * Assigned in onCreate, so it is null before the application has been created.
   */
  private static Context appContext;
  /**
   * Loaded in onCreate and never reloaded by this class.
   */
  private HashSet whitelist;
  private List activeApps;

  public static Context getAppContext()
  {
    return appContext;
  }

  public static boolean isDozeEnabled(Context context)
  {
    return PrefUtil.getBoolean(context, "dzzz_enable");
  }

  private void initPreferences()
  {
    // Each value is written only when its key is absent. A first run records the current Wi-Fi and
    // power state, and later runs keep whatever WifiAndChargingReceiver last stored.
    if (!PrefUtil.contains(getApplicationContext(), "wifiOn"))
    {
      boolean wifiOn = WifiUtil.isWifiConnected(getApplicationContext());
      PrefUtil.putBoolean(getApplicationContext(), "wifiOn", wifiOn);
      Log.d("DozeApplication", "write wifi pref:" + wifiOn);
    }
    if (!PrefUtil.contains(getApplicationContext(), "powerConnect"))
    {
      boolean powerConnected = BatteryUtil.isPowerConnected(getApplicationContext());
      PrefUtil.putBoolean(getApplicationContext(), "powerConnect", powerConnected);
      Log.d("DozeApplication", "write battery pref: " + powerConnected);
    }
  }

  public void setActiveApps(List activeApps)
  {
    this.activeApps = activeApps;
  }

  public HashSet getWhitelist()
  {
    return this.whitelist;
  }

  public List getActiveApps()
  {
    return this.activeApps;
  }

  public void onCreate()
  {
    super.onCreate();
    Logger.info("DozeApplication", "onCreate(), " + ProcessUtil.getProcessName(this));
    // Assigned before the other setup steps, so getAppContext returns non-null for everything that
    // runs after this point.
    appContext = getApplicationContext();
    SettingManager.init(getApplicationContext());
    initPreferences();
    this.whitelist = WhitelistUtil.getWhitelist(getApplicationContext());
    // Application.onCreate runs in every process of the app, and this check limits the reporter to
    // the services process. The comparison ignores case.
    if ("com.lorrelix.dzzz:services".equalsIgnoreCase(ProcessUtil.getProcessName(this)))
    {
        Logger.info("DozeApplication", "init report");
        StatsReporter.getInstance().init(getApplicationContext(), 4);
    }
    com.tencent.feedback.a.c.a(this);
  }
}
