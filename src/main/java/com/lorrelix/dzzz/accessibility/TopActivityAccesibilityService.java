/*
 * Forwards the package name from each accessibility event to FilterVpnService as a FLAG_RECONFIG
 * request, which lets the VPN track the app in front. Creation, destruction and interruption each
 * broadcast ACTION_ACCESIBILITY_STATE_CHANGED. Creation and destruction also store the same state
 * in the accessibilityState preference. A receiver for the full-mode start and stop actions is
 * registered on creation and unregistered on destroy or interrupt. The package-visible
 * forwardEvents flag, which starts true, decides whether events are forwarded.
 */
package com.lorrelix.dzzz.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.lorrelix.dzzz.log.Logger;
import com.lorrelix.dzzz.service.FilterVpnService;
import com.lorrelix.dzzz.util.PrefUtil;

public class TopActivityAccesibilityService extends AccessibilityService
{
  /**
   * Prevents a second registration and prevents unregistering a receiver that is not registered,
   * since unregisterReceiver throws for an unknown receiver.
   */
  private boolean receiverRegistered;
  /**
   * When false, onAccessibilityEvent drops every event without logging it.
   */
  boolean forwardEvents = true;

  private BroadcastReceiver fullModeReceiver = new FullModeReceiver(this);

  void registerFullModeReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.lorrelix.dzzz.START_WITH_FULL_MODE");
    filter.addAction("com.lorrelix.dzzz.STOP_WITH_FULL_MODE");
    if (!this.receiverRegistered)
    {
      // From Android 13 a runtime receiver must declare whether it is exported.
      // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(this.fullModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      else
        registerReceiver(this.fullModeReceiver, filter);
      this.receiverRegistered = true;
    }
  }

  void unregisterFullModeReceiver()
  {
    if (this.receiverRegistered)
    {
      unregisterReceiver(this.fullModeReceiver);
      this.receiverRegistered = false;
    }
  }

  public void onAccessibilityEvent(AccessibilityEvent event)
  {
    if (this.forwardEvents)
    {
      Log.d("AccesibilityService", "onAccessibilityEvent(), event.type: " + event.getEventType() + " package:" + event.getPackageName() + " threadId: " + Thread.currentThread().getId());
      // A null package name stays null and is still sent. The service then builds a one-element
      // list that holds null.
      String pkg = (String)event.getPackageName();
      Intent intent = new Intent(this, FilterVpnService.class);
      // The service ignores FLAG_RECONFIG unless it is running in full mode.
      intent.putExtra("start_flag", FilterVpnService.FLAG_RECONFIG);
      intent.putExtra("curr_apps", pkg);
      // Each event is a separate startService call. The service changes anything only when the
      // package differs from its current active list.
      startService(intent);
    }
  }

  public void onCreate()
  {
    super.onCreate();
    Logger.info("AccesibilityService", "onCreate()");
    Intent intent=new Intent("com.lorrelix.dzzz.ACTION_ACCESIBILITY_STATE_CHANGED");
    intent.putExtra("extra_state", true);
    sendBroadcast(intent);
    // FilterVpnService reads this flag on a full-mode start to choose between broadcasting
    // START_WITH_FULL_MODE and starting its poll timer.
    PrefUtil.putBoolean(getApplicationContext(),"accessibilityState",true);
    registerFullModeReceiver();
  }

  public void onDestroy()
  {
    super.onDestroy();
    Logger.info("AccesibilityService", "onDestroy()");
    Intent intent=new Intent("com.lorrelix.dzzz.ACTION_ACCESIBILITY_STATE_CHANGED");
    intent.putExtra("extra_state", false);
    sendBroadcast(intent);
    PrefUtil.putBoolean(getApplicationContext(),"accessibilityState",false);
    unregisterFullModeReceiver();
  }

  public void onInterrupt()
  {
    // Unlike onDestroy, this leaves the stored accessibilityState preference unchanged.
    Logger.info("AccesibilityService", "onInterrupte()");
    Intent intent=new Intent("com.lorrelix.dzzz.ACTION_ACCESIBILITY_STATE_CHANGED");
    intent.putExtra("extra_state", false);
    sendBroadcast(intent);
    unregisterFullModeReceiver();
  }
}
