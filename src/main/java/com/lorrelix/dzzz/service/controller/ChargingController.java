/*
 * Starts or stops a wrapped controller according to the charging state and the pref_charging_free
 * setting. While started, it always listens for the charging-setting broadcast, and it listens for
 * power connect and disconnect only while the setting is on. Each of those broadcasts calls
 * applyChargingState, which re-reads both the setting and the charging state and drives the
 * wrapped controller to match. stop halts the wrapped controller unconditionally and removes both
 * receivers.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.util.ChargingUtils;
import com.lorrelix.dzzz.util.SettingStore;

public class ChargingController implements Controller {
    private final Controller controller;

    private final Context context;

    /**
     * Gates applyChargingState, so broadcasts that arrive after stop leave the wrapped controller
     * alone.
     */
    private boolean started;

    /**
     * These flags stop a receiver from being registered twice or unregistered while not
     * registered, which the platform rejects with IllegalArgumentException.
     */
    private boolean settingReceiverRegistered;
    private boolean powerReceiverRegistered;

    private BroadcastReceiver settingReceiver = new ChargingSettingReceiver(this);
    private BroadcastReceiver powerReceiver = new ChargingReceiver(this);

    public ChargingController(Context context, Controller controller) {
        this.controller = controller;
        this.context = context;
    }

    /**
     * Called from start and from both receivers; it may call start on the wrapped controller
     * repeatedly, which the shown controllers ignore through their own started flags.
     */
    final void applyChargingState() {
        if(!started) {
            NoopLog.verbose("ControllerCharging", "controlAccordingToCharging(), not started");
            return;
        }

        boolean preferred = isChargingPreferred();
        NoopLog.warn("ControllerCharging", "controlAccordingToCharging(), "
                                           + "icChargingPreferred: " + preferred
                                           + ", charging: " + ChargingUtils.isCharging(context));

        // The wrapped controller is stopped while charging if the user chose so.
        if(preferred && ChargingUtils.isCharging(context)) {
            controller.stop();
        } else {
            controller.start();
        }

        // With the setting off, power events cannot change the outcome, so their receiver is
        // dropped.
        if(preferred) {
            registerPowerReceiver();
        } else {
            unregisterPowerReceiver();
        }
    }

    private boolean isChargingPreferred() {
        return SettingStore.getFlag(context, "pref_charging_free");
    }

    private void registerSettingReceiver() {
        if(!settingReceiverRegistered) {
            settingReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorrelix.dzzz.ACTION_CHARGING_SETTING_CHANGED");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(settingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(settingReceiver, filter);
            }
        }
    }

    private void unregisterSettingReceiver() {
        if(settingReceiverRegistered) {
            settingReceiverRegistered = false;
            context.unregisterReceiver(settingReceiver);
        }
    }

    private void registerPowerReceiver() {
        if(!powerReceiverRegistered) {
            powerReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            context.registerReceiver(powerReceiver, filter);
        }
    }

    private void unregisterPowerReceiver() {
        if(powerReceiverRegistered) {
            powerReceiverRegistered = false;
            context.unregisterReceiver(powerReceiver);
        }
    }

    @Override
    public void start() {
        NoopLog.warn("ControllerCharging", "start()");
        if(started) {
            NoopLog.verbose("ControllerCharging", "already start");
            return;
        }

        // started must be true before applyChargingState runs, because that method returns early
        // otherwise.
        started = true;
        applyChargingState();
        registerSettingReceiver();
    }

    @Override
    public void stop() {
        NoopLog.warn("ControllerCharging", "stop()");
        if(!started) {
            NoopLog.verbose("ControllerCharging", "already stop");
            return;
        }

        started = false;
        // Stopped whatever the current charging state, since applyChargingState may have left the
        // wrapped controller running.
        controller.stop();
        unregisterSettingReceiver();
        unregisterPowerReceiver();
    }
}
