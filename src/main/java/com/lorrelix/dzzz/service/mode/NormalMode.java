/*
 * Runs the VPN only while the screen is off. A ScreenReceiver registered in start() schedules the
 * VPN one minute after screen off and tears it down on screen on; if the screen is already off
 * when start() runs, the VPN comes up at once. The receiver and its timer callback work directly
 * on this object's package-private fields: the timer, the wake lock, the VPN handler and the doze
 * start and end stamps, which feed the toast shown on screen on. stop() cancels dozeTimer, so
 * start() must have run first.
 */
package com.lorrelix.dzzz.service.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.service.InterfaceHandler;
import com.lorrelix.dzzz.util.PowerHelper;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.alarm.AlarmTimer;
import com.lorrelix.dzzz.util.alarm.Timer;

import java.util.ArrayList;

public class NormalMode implements ModeStrategy
{
    final InterfaceHandler vpnHandler;
    /**
     * One receiver instance per mode, created with the object, so register and unregister always
     * pass the same instance.
     */
    private BroadcastReceiver screenReceiver = new ScreenReceiver( this );
    /**
     * Partial wake lock, used only by the timer callback on older releases; created in start() and
     * dropped in stop().
     */
    PowerManager.WakeLock wakeLock;
    Timer dozeTimer;
    /**
     * Wall-clock milliseconds; 0 means no VPN start has been stamped since the last screen off.
     */
    long dozeStartTime;
    long dozeEndTime;
    DozeService dozeService;
    /**
     * Keeps register and unregister paired; unregistering a receiver that is not registered
     * throws.
     */
    private boolean screenReceiverRegistered;

    public NormalMode(DozeService dozeService)
    {
        this.dozeService = dozeService;
        this.vpnHandler = InterfaceHandler.getInstance();
    }

    private PowerManager.WakeLock createWakeLock()
    {
        PowerManager powerManager = (PowerManager)dozeService.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ModeNormal");
    }

    private void registerScreenReceiver()
    {
        if(!screenReceiverRegistered)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            if (dozeService != null) {
                dozeService.registerReceiver(screenReceiver, intentFilter);
            }
            screenReceiverRegistered = true;
        }
    }

    private void unregisterScreenReceiver()
    {
        if (screenReceiverRegistered){
            if (dozeService != null) {
                dozeService.unregisterReceiver(screenReceiver);
            }
            screenReceiverRegistered = false;
        }
    }

    /**
     * Chooses one of three messages by doze length: under one hour, under four hours, or longer.
     * For example, 90 minutes is 5,400,000 ms, which lands in the middle band.
     */
    final void showDozeToast()
    {
        // show the toast unless it is disabled in the settings
        if(!SettingStore.getFlag(dozeService.getApplicationContext(), "pref_toast_disable")){
            // dozeEndTime must already be stamped; ScreenReceiver sets it just before calling
            // here.
            long dozeTime = dozeEndTime - dozeStartTime;
            DozeLog.debug("ModeNormal", "dozeTime " + dozeTime/1000 + "sec");
            String toastText;
            if (dozeTime < DateUtils.HOUR_IN_MILLIS) {
                toastText = dozeService.getResources().getString(R.string.doze_a_while);
            } else if (dozeTime < 4 * DateUtils.HOUR_IN_MILLIS) {
                toastText = dozeService.getResources().getString(R.string.doze_some_time);
            } else {
                toastText = dozeService.getResources().getString(R.string.doze_long_time);
            }
            Toast.makeText(dozeService, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void start()
    {
        DozeLog.debug("ModeNormal", "start() threadId: " + Thread.currentThread().getId());
        // register broadcast receiver for screen on/off
        registerScreenReceiver();

        // initialize deep sleep timer
        dozeTimer = new AlarmTimer(dozeService.getApplicationContext());

        // initialize wake lock
        wakeLock = createWakeLock();

        // establish the vpn right away if the screen is already off
        if(!PowerHelper.isScreenOn(dozeService.getApplicationContext())){
            vpnHandler.establishVpn(dozeService);
        }

    }

    @Override
    public void stop()
    {
        DozeLog.debug("ModeNormal", "stop() threadId: " + Thread.currentThread().getId());

        // unregister the broadcast receiver
        unregisterScreenReceiver();

        // disable the vpn
        vpnHandler.destroyVpn();
        // The allow list is cleared after teardown; a later setAppList sets it again.
        vpnHandler.setAllowList( null );

        // Needs start() to have run first, since dozeTimer is only created there.
        dozeTimer.cancel();
        dozeTimer = null;

        // Dropped without calling release(); the only acquire made, in the timer callback, has a
        // timeout and releases itself.
        wakeLock = null;
    }

    @Override
    public void setAppList(ArrayList<String> packages) {
        // Passed straight through, whereas AggressiveMode merges it with the open apps.
        vpnHandler.setAllowList(packages);
    }
}
