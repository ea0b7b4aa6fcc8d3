/*
 * Keeps the VPN up for as long as the mode runs and lets through a changing set of packages: the
 * user's chosen packages plus the apps the detector reports as open. start() brings up the VPN,
 * then starts a MainAppDetector with this object as its callback. Each report is posted to the
 * service's Handler as an AppChangeTask, which swaps in the new open-app list and rebuilds the
 * allow list on that thread. stop() needs start() to have run, because it stops the detector,
 * clears every pending callback on the handler and then tears down the VPN.
 */
package com.lorrelix.dzzz.service.mode;

import android.os.Handler;

import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.service.DozeService;
import com.lorrelix.dzzz.service.InterfaceHandler;
import com.lorrelix.dzzz.service.appdetect.AppDetector;
import com.lorrelix.dzzz.service.appdetect.AppDetectorCallback;
import com.lorrelix.dzzz.service.appdetect.MainAppDetector;

import java.util.ArrayList;

public class AggressiveMode implements AppDetectorCallback, ModeStrategy
{
private final DozeService dozeService;
    /**
     * Shared singleton; AppChangeTask also uses it to reconfigure after a rebuild.
     */
    final InterfaceHandler vpnHandler;
    private ArrayList<String> userAllowList = new ArrayList<>();
    /**
     * Replaced as a whole by AppChangeTask on the handler thread, never edited in place.
     */
    ArrayList<String> currentApps = new ArrayList<>();
    private ArrayList<String> allowList = new ArrayList<>();
    private AppDetector appWatcher;


    public AggressiveMode(DozeService dozeService)
    {
        this.dozeService = dozeService;
        this.vpnHandler = InterfaceHandler.getInstance();
    }

    /**
     * Merges in a fixed order, user packages first and then open apps, and keeps any duplicates.
     * The same allowList object is cleared, refilled and passed on each time.
     */
    final void rebuildAllowList()
    {
        allowList.clear();
        allowList.addAll(userAllowList);
        allowList.addAll(currentApps);
        vpnHandler.setAllowList(allowList);
    }

    @Override
    public void start()
    {
        DozeLog.debug("ModeAggressive", "start()");
        // first establish the vpn
        vpnHandler.establishVpn(dozeService);

        // initialize the application detector
        appWatcher = new MainAppDetector(dozeService.getApplicationContext());
        appWatcher.start(this);
    }

    @Override
    public void onAppsChanged(ArrayList<String> openApps)
    {
        DozeLog.debug("ModeAggressive", "onCurrAppChanged, " + openApps.toString());
        Handler handler = dozeService.getHandler();
        if(handler!=null){
            // Posting moves the list update onto the handler's thread; a report that arrives while
            // the handler is null is dropped.
            handler.post(new AppChangeTask(this, openApps));
        }
    }

    @Override
    public void stop()
    {
        DozeLog.debug("ModeAggressive", "stop()");
        // start() must have run first, since appWatcher is only assigned there.
        appWatcher.stop();
        appWatcher = null;

        // kill all delayed tasks
        Handler handler = dozeService.getHandler();
        if(handler!=null){
            // A null token removes every pending callback and message on this handler, not only
            // AppChangeTasks.
            handler.removeCallbacksAndMessages(null);
        }

        // finally disable the vpn
        vpnHandler.destroyVpn();
    }

    @Override
    public void setAppList(ArrayList<String> packages) {
        // The caller's list is kept by reference and merged right away, without waiting for the
        // next app change.
        userAllowList = packages;
        rebuildAllowList();
    }
}
