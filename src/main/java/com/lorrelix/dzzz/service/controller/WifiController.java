/*
 * Starts or stops a wrapped controller according to wifi connectivity and the pref_wifi_free
 * setting. While started, it always listens for the wifi-setting broadcast, and it listens for
 * connectivity changes only while the setting is on. Each of those broadcasts calls
 * applyWifiState, which re-reads both the setting and the connection and drives the wrapped
 * controller to match. stop halts the wrapped controller unconditionally and removes both
 * receivers.
 */
package com.lorrelix.dzzz.service.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.util.SettingStore;
import com.lorrelix.dzzz.util.WifiUtils;

public class WifiController implements Controller {
    private final Controller controller;

    private final Context context;

    /**
     * Gates applyWifiState, so broadcasts that arrive after stop leave the wrapped controller
     * alone.
     */
    private boolean started;

    /**
     * These flags stop a receiver from being registered twice or unregistered while not
     * registered, which the platform rejects with IllegalArgumentException.
     */
    private boolean settingReceiverRegistered;
    private boolean wifiReceiverRegistered;

    private BroadcastReceiver settingReceiver = new WifiSettingReceiver(this);
    private BroadcastReceiver connReceiver = new WifiReceiver(this);

    public WifiController(Context context, Controller controller) {
        this.controller = controller;
        this.context = context;
    }

    /**
     * Called from start and from both receivers; it may call start on the wrapped controller
     * repeatedly, which the shown controllers ignore through their own started flags.
     */
    final void applyWifiState() {
        if(!started) {
            DozeLog.warn("ControllerWifi", "controlAccordingToWifi(), not started!");
            return;
        }

        boolean preferred = isWifiPreferred();
        DozeLog.debug("ControllerWifi", "controlAccordingToWifi(), "
                                        + "isWifiPreferred: " + preferred
                                        + " wifiConnected: " + WifiUtils.isWifiConnected(context));

        // The wrapped controller is stopped on wifi if the user chose so.
        if(preferred && WifiUtils.isWifiConnected(context)) {
            controller.stop();
        } else {
            controller.start();
        }

        // With the setting off, connectivity events cannot change the outcome, so their receiver
        // is dropped.
        if(preferred) {
            registerConnReceiver();
        } else {
            unregisterConnReceiver();
        }
    }

    private boolean isWifiPreferred() {
        return SettingStore.getFlag(context, "pref_wifi_free");
    }

    private void registerSettingReceiver() {
        if(!settingReceiverRegistered) {
            settingReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorrelix.dzzz.ACTION_WIFI_SETTING_CHANGED");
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

    private void registerConnReceiver() {
        if(!wifiReceiverRegistered) {
            wifiReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            // CONNECTIVITY_ACTION fires on any connectivity change, not only wifi, so each event
            // re-checks whether wifi is connected.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connReceiver, filter);
        }
    }

    private void unregisterConnReceiver() {
        if(wifiReceiverRegistered) {
            wifiReceiverRegistered = false;
            context.unregisterReceiver(connReceiver);
        }
    }

    @Override
    public void start() {
        DozeLog.debug("ControllerWifi", "start()");
        if(started) {
            DozeLog.warn("ControllerWifi", "already start");
            return;
        }

        // started must be true before applyWifiState runs, because that method returns early
        // otherwise.
        started = true;
        applyWifiState();
        registerSettingReceiver();
    }

    @Override
    public void stop() {
        DozeLog.debug("ControllerWifi", "stop()");
        if(!started) {
            DozeLog.warn("ControllerWifi", "already stop");
            return;
        }

        started = false;
        // Stopped whatever the current wifi state, since applyWifiState may have left the wrapped
        // controller running.
        controller.stop();
        unregisterSettingReceiver();
        unregisterConnReceiver();
    }
}
