/*
 * Runs one mode strategy for the service. start builds the strategy from the pref_full_mode flag
 * and the stored whitelist, starts it, and registers a receiver for mode and whitelist broadcasts.
 * A mode change stops and rebuilds the strategy, a whitelist change pushes the reloaded list into
 * the running one, and both are ignored while stopped. stop unregisters the receiver and then
 * stops the strategy.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.service.mode.AggressiveMode;
import com.lorrelix.dzzz.service.mode.ModeStrategy;
import com.lorrelix.dzzz.service.mode.NormalMode;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.WhiteListStore;

public class ModeController implements Controller {
    private final DozeService service;

    private boolean started;

    private boolean registered;

    /**
     * Set by startMode; stopMode and onWhiteListChanged rely on it being non-null, which holds
     * while started is true.
     */
    private ModeStrategy currentMode;

    /**
     * Per-instance counts of registrations and unregistrations, used only in the text built by
     * describeCounts.
     */
    private int registerCount = 0;

    private int unregisterCount = 0;

    /**
     * Static, so these hold the service of the last register or unregister across all instances.
     */
    private static String registeredServiceName;

    private static String unregisteredServiceName;

    private BroadcastReceiver receiver = new ModeReceiver(this);

    public ModeController(DozeService service) {
        this.service = service;
    }

    private void startMode() {
        NoopLog.warn("ControllerMode", "startMode()");
        // A new strategy is built each time, so a restart picks up the current flag value.
        currentMode = createMode();
        currentMode.start();
    }

    private void stopMode() {
        NoopLog.warn("ControllerMode", "stopMode()");
        currentMode.stop();
    }

    private ModeStrategy createMode() {
        boolean aggressiveMode =
                 SettingStore.getFlag(service.getApplicationContext(), "pref_full_mode");
        NoopLog.warn("ControllerMode", "is aggresssiveMode: " + aggressiveMode);

        ModeStrategy mode;
        if(aggressiveMode) {
            mode = new AggressiveMode(service);
        } else {
            mode = new NormalMode(service);
        }

        // The whitelist is applied before the caller starts the mode.
        mode.setAppList(WhiteListStore.loadWhitelist(service.getApplicationContext()));
        return mode;
    }

    final void onWhiteListChanged() {
        DozeLog.debug("ControllerMode", "onWhiteListChanged()");
        if(started) {
            // Updated in place without a restart, so the running strategy is kept.
            currentMode.setAppList(WhiteListStore.loadWhitelist(service.getApplicationContext()));
        }
    }

    final void onModeChanged() {
        DozeLog.debug("ControllerMode", "onModeChanged()");
        if(started) {
            restartMode();
        }
    }

    private void restartMode() {
        DozeLog.debug("ControllerMode", "restartMode()");
        // The old strategy is stopped before a new one is built, so two never run at once.
        stopMode();
        startMode();
    }

    private void registerModeReceiver() {
        if(!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorrelix.dzzz.ACTION_MODE_CHANGED");
            filter.addAction("com.lorrelix.dzzz.ACTION_WHITELIST_CHANGED");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.getApplicationContext().registerReceiver(receiver, filter);
            }
            // Counted only when registration actually happens, past the registered check.
            registerCount++;
            registeredServiceName = service.toString();
        }
    }

    private void unregisterModeReceiver() {
        if(registered) {
            registered = false;
            try {
                // Recorded before the call, so the report names this service even when
                // unregistering throws.
                unregisteredServiceName = service.toString();
                service.getApplicationContext().unregisterReceiver(receiver);
            } catch(IllegalArgumentException e) {
                // Report the failure together with the registration history.
                RuntimeException e2 = new RuntimeException(" ReceiverNotRegisteredException", e);
                com.tencent.feedback.a.c.a(new Thread(), e2, describeCounts(), null);
            }
            // Counted even when the call threw, so the count reflects attempts.
            unregisterCount++;
        }
    }

    private String describeCounts() {
        return "reg count: " + registerCount
        + " unReg count: " + unregisterCount
        + " regService: " + registeredServiceName
        + " unRegService: " + unregisteredServiceName;
    }

    @Override
    public void start() {
        DozeLog.debug("ControllerMode", "start()");
        if(started) {
            DozeLog.debug("ControllerMode", "already started");
            return;
        }

        started = true;
        startMode();
        registerModeReceiver();
    }

    @Override
    public void stop() {
        DozeLog.debug("ControllerMode", "stop()");
        if(!started) {
            DozeLog.debug("ControllerMode", "already stopped!");
            return;
        }

        // Cleared first, so any broadcast handled afterwards is ignored by onModeChanged and
        // onWhiteListChanged.
        started = false;
        unregisterModeReceiver();
        stopMode();
    }
}
